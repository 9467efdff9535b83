/*
 * Wraps an owned native image source handle that is destroyed on close. Companion factories load
 * the native library first, then build the source from a GPU texture or from a bitmap.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.raw.UlImageSource
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

class ImageSource(
    handle: MemorySegment,
) : NativeResource(handle, true) {
    /**
     * Goes through ptr, so this throws once the source is closed.
     */
    fun invalidate() {
        UlImageSource.ulImageSourceInvalidate(ptr)
    }

    override fun destroy(handle: MemorySegment) {
        UlImageSource.ulDestroyImageSource(handle)
    }

    companion object {
        fun fromTexture(
            width: Int,
            height: Int,
            textureId: Int,
            textureUv: Rect,
            bitmap: Bitmap? = null,
        ): ImageSource {
            Ultralight.ensureLoaded()
            // The confined arena frees the UV rect buffer when the block returns.
            return Arena.ofConfined().use { arena ->
                val uv = arena.allocate(Layouts.RECT)
                textureUv.write(uv)
                // With no bitmap, a null pointer is passed.
                val bitmapPtr = bitmap?.ptr ?: MemorySegment.NULL
                ImageSource(
                    UlImageSource.ulCreateImageSourceFromTexture(width, height, textureId, uv, bitmapPtr),
                )
            }
        }

        /**
         * The bitmap must still be open, since ptr throws otherwise.
         */
        fun fromBitmap(bitmap: Bitmap): ImageSource {
            Ultralight.ensureLoaded()
            return ImageSource(UlImageSource.ulCreateImageSourceFromBitmap(bitmap.ptr))
        }
    }
}
