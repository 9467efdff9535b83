/*
 * Decodes a native render buffer struct into an immutable data class. The texture id is read from
 * offset 0. The other fields are read at offsets that the companion looks up by name in the render
 * buffer layout, once, when it is first used.
 */
package gg.quavitia.ultralight.gpu

import gg.quavitia.ultralight.internal.Layouts
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Render buffer information for offscreen rendering.
 *
 * @property textureId The GPU texture ID backing this render buffer
 * @property width Width of the render buffer in pixels
 * @property height Height of the render buffer in pixels
 * @property hasStencilBuffer Whether this render buffer has a stencil buffer attached
 * @property hasDepthBuffer Whether this render buffer has a depth buffer attached
 */
public data class RenderBuffer(
    val textureId: Int,
    val width: Int,
    val height: Int,
    val hasStencilBuffer: Boolean,
    val hasDepthBuffer: Boolean,
) {
    public companion object {
        private val WIDTH = Layouts.offset(Layouts.RENDER_BUFFER, "width")
        private val HEIGHT = Layouts.offset(Layouts.RENDER_BUFFER, "height")
        /**
         * The flags are read as JAVA_BOOLEAN, which is a single byte. This matches one-byte bool
         * fields in the struct.
         */
        private val STENCIL = Layouts.offset(Layouts.RENDER_BUFFER, "has_stencil_buffer")
        private val DEPTH = Layouts.offset(Layouts.RENDER_BUFFER, "has_depth_buffer")

        /**
         * Copies every field out at once. The returned value does not track later changes to the
         * native struct. The segment must be large enough to cover all five offsets.
         */
        public fun read(s: MemorySegment): RenderBuffer = RenderBuffer(
            s.get(ValueLayout.JAVA_INT, 0L),
            s.get(ValueLayout.JAVA_INT, WIDTH),
            s.get(ValueLayout.JAVA_INT, HEIGHT),
            s.get(ValueLayout.JAVA_BOOLEAN, STENCIL),
            s.get(ValueLayout.JAVA_BOOLEAN, DEPTH),
        )
    }
}
