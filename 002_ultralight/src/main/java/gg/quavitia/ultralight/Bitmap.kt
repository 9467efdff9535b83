/*
 * Wraps a native Ultralight bitmap handle, reading every property from the native side on each
 * access instead of caching it. Pixel access goes through lockPixels and unlockPixels in pairs,
 * and withPixels pairs them around a block. The companion factories load the library first and
 * return wrappers marked as owning, so destroy releases the native bitmap.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.raw.UlBitmap
import gg.quavitia.ultralight.internal.sized
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

public class Bitmap internal constructor(handle: MemorySegment, owned: Boolean) :
    NativeResource(handle, owned) {

    public val width: Int get() = UlBitmap.ulBitmapGetWidth(ptr)

    public val height: Int get() = UlBitmap.ulBitmapGetHeight(ptr)

    /**
     * Throws IllegalArgumentException when the native format number has no BitmapFormat entry.
     */
    public val format: BitmapFormat get() = BitmapFormat.fromValue(UlBitmap.ulBitmapGetFormat(ptr))

    public val bytesPerPixel: Int get() = UlBitmap.ulBitmapGetBpp(ptr)

    public val rowBytes: Int get() = UlBitmap.ulBitmapGetRowBytes(ptr)

    public val size: Long get() = UlBitmap.ulBitmapGetSize(ptr)

    public val ownsPixels: Boolean get() = UlBitmap.ulBitmapOwnsPixels(ptr)

    public val isEmpty: Boolean get() = UlBitmap.ulBitmapIsEmpty(ptr)

    /** Lock pixels for reading/writing; pair with [unlockPixels], or use [withPixels]. */
    public fun lockPixels(): MemorySegment = UlBitmap.ulBitmapLockPixels(ptr).sized(size)

    public fun unlockPixels() {
        UlBitmap.ulBitmapUnlockPixels(ptr)
    }

    /**
     * The unlock sits in finally, so the pixels are unlocked even when block throws.
     */
    public inline fun <R> withPixels(block: (pixels: MemorySegment) -> R): R {
        val pixels = lockPixels()
        try {
            return block(pixels)
        } finally {
            unlockPixels()
        }
    }

    /**
     * Unlike lockPixels, this takes no lock, but the segment is given the same length of size
     * bytes.
     */
    public fun rawPixels(): MemorySegment = UlBitmap.ulBitmapRawPixels(ptr).sized(size)

    public fun erase() {
        UlBitmap.ulBitmapErase(ptr)
    }

    /**
     * The path is copied into a null-terminated UTF-8 string in a confined arena, which is freed
     * as soon as the native call returns.
     */
    public fun writePng(path: String): Boolean =
        Arena.ofConfined().use { arena -> UlBitmap.ulBitmapWritePNG(ptr, arena.allocateFrom(path)) }

    public fun swapRedBlueChannels() {
        UlBitmap.ulBitmapSwapRedBlueChannels(ptr)
    }

    override fun destroy(handle: MemorySegment) = UlBitmap.ulDestroyBitmap(handle)

    public companion object {
        /** Creates an empty bitmap. */
        public fun createEmpty(): Bitmap {
            Ultralight.ensureLoaded()
            return Bitmap(UlBitmap.ulCreateEmptyBitmap(), owned = true)
        }

        public fun create(width: Int, height: Int, format: BitmapFormat): Bitmap {
            Ultralight.ensureLoaded()
            return Bitmap(UlBitmap.ulCreateBitmap(width, height, format.value), owned = true)
        }

        public fun fromPixels(
            width: Int,
            height: Int,
            format: BitmapFormat,
            rowBytes: Int,
            pixels: MemorySegment,
            shouldCopy: Boolean,
        ): Bitmap {
            Ultralight.ensureLoaded()
            // The pixel length passed to native code is the full byteSize of pixels.
            return Bitmap(
                UlBitmap.ulCreateBitmapFromPixels(
                    width,
                    height,
                    format.value,
                    rowBytes,
                    pixels,
                    pixels.byteSize(),
                    shouldCopy,
                ),
                owned = true,
            )
        }

        public fun copyOf(existing: Bitmap): Bitmap =
            Bitmap(UlBitmap.ulCreateBitmapFromCopy(existing.ptr), owned = true)
    }
}
