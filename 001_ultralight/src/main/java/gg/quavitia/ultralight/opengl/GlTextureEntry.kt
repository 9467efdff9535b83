/*
 * Records a texture's GL name and size, plus the render buffer that draws into it (0 for none).
 */
package gg.quavitia.ultralight.opengl

internal class GlTextureEntry(
    val name: Int,
    var width: Int,
    var height: Int,
    val isRenderTarget: Boolean,
) {
    var renderBufferId: Int = 0
}
