/*
 * Holds a snapshot of a native render target struct, decoded member by member from a MemorySegment
 * by the companion's read function. The companion looks up each member's byte offset once, from
 * Layouts.RENDER_TARGET, when it is first initialised. read then pulls ints, a boolean, a
 * BitmapFormat and a nested Rect out of the segment into an immutable data class. The primitive
 * values are copied out of the segment, so they do not follow later writes to that memory.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.Layouts
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_INT

/**
 * Getting image details needed to composite this GPU Surface into your app (GPU driver only).
 *
 * All textures in this structure become INVALID once [Renderer.render] is called.
 *
 * If you are blitting this onscreen, you can skip drawing it when [isEmpty] is true.
 *
 * The render target will contain a texture, render buffer ID, etc. that Ultralight rendered into
 * when updating the Surface. You'll need these in order to render the result (via rendering a fullscreen
 * quad onto the RenderTarget's render buffer using the RenderTarget's textures).
 *
 * Normally, after calling [Renderer.render], the RenderTarget for the Surface
 * will have swapped out resources; it's important to read the fields of this struct to determine what
 * was swapped out.
 *
 * You can read the fields of this struct to determine the details of the render target texture.
 */
public data class RenderTarget(
    /**
     * True if there are no GPU resources in this Surface.
     */
    public val isEmpty: Boolean,
    /**
     * The width of the render target texture resource, in pixels.
     */
    public val width: Int,
    /**
     * The height of the render target texture resource, in pixels.
     */
    public val height: Int,
    /**
     * The ID of the texture in the current GPU Driver.
     */
    public val textureId: Int,
    /**
     * The width of the texture in the current GPU Driver.
     */
    public val textureWidth: Int,
    /**
     * The height of the texture in the current GPU Driver.
     */
    public val textureHeight: Int,
    /**
     * The texture format of the render target.
     */
    public val textureFormat: BitmapFormat,
    /**
     * The UV coordinates to sample [textureId] to get a texcoord into the render target.
     */
    public val uvCoords: Rect,
    /**
     * The ID of the render buffer in the current GPU Driver (use this value to bind to the Ultralight Framebuffer).
     */
    public val renderBufferId: Int,
) {
    /**
     * Offsets are looked up by member name rather than written as fixed numbers, so read follows
     * whatever layout Layouts.RENDER_TARGET describes. There is no offset constant for height or
     * is_empty because read derives those two positions itself.
     */
    public companion object {
        private val WIDTH: Long = Layouts.offset(Layouts.RENDER_TARGET, "width")
        private val TEXTURE_ID: Long = Layouts.offset(Layouts.RENDER_TARGET, "texture_id")
        private val TEXTURE_WIDTH: Long = Layouts.offset(Layouts.RENDER_TARGET, "texture_width")
        private val TEXTURE_HEIGHT: Long = Layouts.offset(Layouts.RENDER_TARGET, "texture_height")
        private val TEXTURE_FORMAT: Long = Layouts.offset(Layouts.RENDER_TARGET, "texture_format")
        private val UV_COORDS: Long = Layouts.offset(Layouts.RENDER_TARGET, "uv_coords")
        private val RENDER_BUFFER_ID: Long = Layouts.offset(Layouts.RENDER_TARGET, "render_buffer_id")

        /**
         * Expects s to cover at least one full RENDER_TARGET struct. is_empty is read at offset 0,
         * so it must be the struct's first member. height is read 4 bytes past width, the size of
         * one JAVA_INT: if width sat at offset 4, height would come from offset 8. The raw
         * texture_format int is mapped through BitmapFormat.fromValue, and the UV rectangle is
         * decoded by Rect.read starting at UV_COORDS.
         */
        public fun read(s: MemorySegment): RenderTarget = RenderTarget(
            isEmpty = s[JAVA_BOOLEAN, 0],
            width = s[JAVA_INT, WIDTH],
            // height directly follows width in the native struct
            height = s[JAVA_INT, WIDTH + 4],
            textureId = s[JAVA_INT, TEXTURE_ID],
            textureWidth = s[JAVA_INT, TEXTURE_WIDTH],
            textureHeight = s[JAVA_INT, TEXTURE_HEIGHT],
            textureFormat = BitmapFormat.fromValue(s[JAVA_INT, TEXTURE_FORMAT]),
            uvCoords = Rect.read(s, UV_COORDS),
            renderBufferId = s[JAVA_INT, RENDER_BUFFER_ID],
        )
    }
}
