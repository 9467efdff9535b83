package gg.quavitia.ultralight.opengl

/**
 * Records a render target's texture, size and framebuffer ids, plus optional multisampled
 * framebuffer and renderbuffer ids.
 */
internal class GlRenderBufferEntry(
    val textureId: Int,
    val width: Int,
    val height: Int,
    val framebuffer: Int,
    val multisampledFramebuffer: Int,
    val multisampledRenderbuffer: Int,
) {
    var needsResolve: Boolean = false

    /**
     * A multisampled id of 0 means none, so drawing falls back to the plain framebuffer.
     */
    val drawFramebuffer: Int
        get() = if (multisampledFramebuffer != 0) multisampledFramebuffer else framebuffer
}
