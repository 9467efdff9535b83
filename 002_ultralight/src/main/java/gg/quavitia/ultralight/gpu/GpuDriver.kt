/*
 * Declares the callbacks a renderer implements. These cover allocating ids and creating, updating
 * and destroying textures, render buffers and geometry under those ids. They also cover receiving
 * the command list. GpuCommand and GpuState refer to geometry, render buffers and textures by the
 * same ids.
 */
package gg.quavitia.ultralight.gpu

import gg.quavitia.ultralight.Bitmap

public interface GpuDriver {
    public fun beginSynchronize()

    public fun endSynchronize()

    public fun nextTextureId(): Int

    public fun createTexture(textureId: Int, bitmap: Bitmap)

    public fun updateTexture(textureId: Int, bitmap: Bitmap)

    public fun destroyTexture(textureId: Int)

    public fun nextRenderBufferId(): Int

    public fun createRenderBuffer(renderBufferId: Int, buffer: RenderBuffer)

    public fun destroyRenderBuffer(renderBufferId: Int)

    public fun nextGeometryId(): Int

    public fun createGeometry(geometryId: Int, vertices: VertexBuffer, indices: IndexBuffer)

    public fun updateGeometry(geometryId: Int, vertices: VertexBuffer, indices: IndexBuffer)

    public fun destroyGeometry(geometryId: Int)

    public fun updateCommandList(list: CommandList)
}
