/*
 * Checks the GPU path: a recording driver installed on Platform captures every callback an
 * accelerated view triggers, and the test compares the exact sequence, the render target and the
 * projection matrix. It then checks that raw command, shader and vertex-format values outside the
 * known set are rejected.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.gpu.BaseGpuDriver
import gg.quavitia.ultralight.gpu.CommandList
import gg.quavitia.ultralight.gpu.CommandType
import gg.quavitia.ultralight.gpu.GpuCommand
import gg.quavitia.ultralight.gpu.IndexBuffer
import gg.quavitia.ultralight.gpu.RenderBuffer
import gg.quavitia.ultralight.gpu.ShaderType
import gg.quavitia.ultralight.gpu.VertexBuffer
import gg.quavitia.ultralight.gpu.VertexBufferFormat
import gg.quavitia.ultralight.platform.Platform
import java.lang.foreign.Arena
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class GpuTest {
    /** Writes down every call with the values decoded from its arguments. */
    private class Recorder : BaseGpuDriver() {
        /**
         * Compared as a whole list, so both the content and the order of callbacks matter.
         */
        val calls = mutableListOf<String>()
        /**
         * Holds the projection of the last command in the latest list; empty until
         * updateCommandList runs.
         */
        var projection = FloatArray(0)

        override fun beginSynchronize() { calls += "begin" }
        override fun endSynchronize() { calls += "end" }
        override fun createTexture(textureId: Int, bitmap: Bitmap) {
            calls += "texture $textureId ${bitmap.width}x${bitmap.height} empty=${bitmap.isEmpty}"
        }
        override fun updateTexture(textureId: Int, bitmap: Bitmap) { calls += "update texture $textureId" }
        override fun destroyTexture(textureId: Int) { calls += "destroy texture $textureId" }
        override fun createRenderBuffer(renderBufferId: Int, buffer: RenderBuffer) { calls += "buffer $renderBufferId $buffer" }
        override fun destroyRenderBuffer(renderBufferId: Int) { calls += "destroy buffer $renderBufferId" }
        override fun createGeometry(geometryId: Int, vertices: VertexBuffer, indices: IndexBuffer) {
            calls += "geometry $geometryId ${vertices.format} ${vertices.vertexCount} ${indices.toIntArray().toList()}"
        }
        override fun updateGeometry(geometryId: Int, vertices: VertexBuffer, indices: IndexBuffer) {
            calls += "update geometry $geometryId ${vertices.vertexCount}"
        }
        override fun destroyGeometry(geometryId: Int) { calls += "destroy geometry $geometryId" }
        override fun updateCommandList(list: CommandList) {
            // Formats each command as type/render buffer/viewport, adding shader, geometry id and
            // index count only for draws.
            calls += list.joinToString(prefix = "commands ") { command ->
                val state = command.state
                "${command.type}/${state.renderBufferId}/${state.viewportWidth}x${state.viewportHeight}" +
                    if (command.type == CommandType.DRAW_GEOMETRY) "/${state.shaderType}/${command.geometryId}/${command.indicesCount}" else ""
            }
            projection = list.last().state.applyProjection(flipY = false)
        }
    }

    @Test
    fun `an accelerated view renders through the GPU driver and names its render target`() {
        val driver = Recorder()
        // Installed before the renderer is created, so the first render's callbacks are recorded.
        Platform.gpuDriver = driver
        Renderer.create().use { renderer ->
            renderer.createView(40, 20, ViewConfig { isAccelerated = true }).use { view ->
                renderer.render()
                // One render creates texture 1 empty at the view size, render buffer 1 on it, and
                // geometry 1, a quad of 4 vertices drawn as triangles 0-1-2 and 2-1-3, hence 6
                // indices; the command list clears buffer 1 and then draws those 6 indices.
                assertEquals(
                    listOf(
                        "begin", "texture 1 40x20 empty=true", "buffer 1 RenderBuffer(textureId=1, width=40, height=20, " +
                            "hasStencilBuffer=false, hasDepthBuffer=false)",
                        "geometry 1 VERTEX_2F_4UB_2F_2F_28F 4 [0, 1, 2, 2, 1, 3]", "end",
                        "commands CLEAR_RENDER_BUFFER/1/40x20, DRAW_GEOMETRY/1/40x20/FILL/1/6",
                    ),
                    driver.calls,
                )
                assertEquals(
                    RenderTarget(false, 40, 20, 1, 40, 20, BitmapFormat.BGRA8_UNORM_SRGB, Rect(0f, 0f, 1f, 1f), 1),
                    view.getRenderTarget(),
                )
                // Orthographic matrix with translation in elements 12 and 13: x scales by 2/40 and
                // shifts by -1, so x 0 maps to -1 and x 40 to 1; y scales by -2/20 and shifts by
                // +1, so y 0 maps to 1 and y 20 to -1, pointing the y axis downward.
                val ortho = FloatArray(16).also { it[0] = 2f / 40; it[5] = -2f / 20; it[10] = 1f; it[12] = -1f; it[13] = 1f; it[15] = 1f }
                assertContentEquals(ortho, driver.projection)
                driver.calls.clear()
                // Resizing releases buffer, texture and geometry in that order, and with no render
                // after it nothing new is created.
                view.resize(10, 10)
                assertEquals(listOf("destroy buffer 1", "destroy texture 1", "destroy geometry 1"), driver.calls)
            }
        }
    }

    @Test
    fun `unknown command, shader and vertex format values are refused`() {
        Arena.ofConfined().use { arena ->
            val command = GpuCommand(arena.allocate(GpuCommand.SIZE).fill(7))
            assertFailsWith<IllegalArgumentException> { command.type }
            assertFailsWith<IllegalArgumentException> { command.state.shaderType }
            assertFailsWith<IllegalArgumentException> { VertexBuffer.fromNative(arena.allocate(16).fill(7)) }
        }
        // fromValueOrNull returns null for an unknown value where fromValue throws.
        assertEquals(null, ShaderType.fromValueOrNull(2))
        assertFailsWith<IllegalArgumentException> { VertexBufferFormat.fromValue(2) }
    }
}
