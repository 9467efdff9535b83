/*
 * Exposes the native bitmap C functions as Kotlin calls through the foreign function API. Each
 * function gets a private method handle, built from its symbol name and a FunctionDescriptor, and
 * a public wrapper that forwards its arguments with invokeExact. Every bitmap travels as an opaque
 * MemorySegment address made by one of the create calls and later handed to ulDestroyBitmap. The
 * object keeps no state beyond the handles, and unsigned C integers arrive as signed Kotlin Int or
 * Long values.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG

/**
 * The handles are vals of a Kotlin object, so every Native.downcall below runs once, when the
 * object is first accessed, rather than on each call.
 */
internal object UlBitmap {

    // ULBitmap ulCreateEmptyBitmap();
    private val ulCreateEmptyBitmapHandle = Native.downcall(
        "ulCreateEmptyBitmap",
        FunctionDescriptor.of(ADDRESS)
    );

    fun ulCreateEmptyBitmap(): MemorySegment {
        // invokeExact needs the call site's types to match the descriptor exactly; the cast fixes
        // the return type as MemorySegment, and changing it or any argument type raises
        // WrongMethodTypeException.
        return ulCreateEmptyBitmapHandle.invokeExact() as MemorySegment;
    }

    // ULBitmap ulCreateBitmap(uint32_t width, uint32_t height, ULBitmapFormat format);
    private val ulCreateBitmapHandle = Native.downcall(
        "ulCreateBitmap",
        FunctionDescriptor.of(ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT)
    );

    fun ulCreateBitmap(width: Int, height: Int, format: Int): MemorySegment {
        return ulCreateBitmapHandle.invokeExact(width, height, format) as MemorySegment;
    }

    // ULBitmap ulCreateBitmapFromPixels(uint32_t width, uint32_t height, ULBitmapFormat format, uint32_t row_bytes, void* pixels, size_t size, bool should_copy);
    private val ulCreateBitmapFromPixelsHandle = Native.downcall(
        "ulCreateBitmapFromPixels",
        FunctionDescriptor.of(ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_BOOLEAN)
    );

    /**
     * Arguments must keep the C order and carriers: four Ints, a MemorySegment, a Long and a
     * Boolean. For a tightly packed buffer 100 pixels wide at 4 bytes each, rowBytes is 400, and
     * 50 rows give a size of 20000.
     */
    fun ulCreateBitmapFromPixels(width: Int, height: Int, format: Int, rowBytes: Int, pixels: MemorySegment, size: Long, shouldCopy: Boolean): MemorySegment {
        return ulCreateBitmapFromPixelsHandle.invokeExact(width, height, format, rowBytes, pixels, size, shouldCopy) as MemorySegment;
    }

    // ULBitmap ulCreateBitmapFromCopy(ULBitmap existing_bitmap);
    private val ulCreateBitmapFromCopyHandle = Native.downcall(
        "ulCreateBitmapFromCopy",
        FunctionDescriptor.of(ADDRESS, ADDRESS)
    );

    fun ulCreateBitmapFromCopy(existingBitmap: MemorySegment): MemorySegment {
        // The copy comes back as a new address, separate from existingBitmap, so each needs its
        // own ulDestroyBitmap.
        return ulCreateBitmapFromCopyHandle.invokeExact(existingBitmap) as MemorySegment;
    }

    // void ulDestroyBitmap(ULBitmap bitmap);
    private val ulDestroyBitmapHandle = Native.downcall(
        "ulDestroyBitmap",
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    fun ulDestroyBitmap(bitmap: MemorySegment) {
        // The object does not track destroyed bitmaps, so not reusing this address afterwards is
        // left to the caller.
        ulDestroyBitmapHandle.invokeExact(bitmap);
    }

    // uint32_t ulBitmapGetWidth(ULBitmap bitmap);
    private val ulBitmapGetWidthHandle = Native.downcall(
        "ulBitmapGetWidth",
        FunctionDescriptor.of(JAVA_INT, ADDRESS)
    );

    fun ulBitmapGetWidth(bitmap: MemorySegment): Int {
        // uint32_t comes back as a signed Int, so a width of 3000000000 reads as -1294967296;
        // Integer.toUnsignedLong restores the real value.
        return ulBitmapGetWidthHandle.invokeExact(bitmap) as Int;
    }

    // uint32_t ulBitmapGetHeight(ULBitmap bitmap);
    private val ulBitmapGetHeightHandle = Native.downcall(
        "ulBitmapGetHeight",
        FunctionDescriptor.of(JAVA_INT, ADDRESS)
    );

    fun ulBitmapGetHeight(bitmap: MemorySegment): Int {
        return ulBitmapGetHeightHandle.invokeExact(bitmap) as Int;
    }

    // ULBitmapFormat ulBitmapGetFormat(ULBitmap bitmap);
    private val ulBitmapGetFormatHandle = Native.downcall(
        "ulBitmapGetFormat",
        FunctionDescriptor.of(JAVA_INT, ADDRESS)
    );

    fun ulBitmapGetFormat(bitmap: MemorySegment): Int {
        // The format is returned as the raw Int from the C enum, with no mapping to a Kotlin type
        // here.
        return ulBitmapGetFormatHandle.invokeExact(bitmap) as Int;
    }

    // uint32_t ulBitmapGetBpp(ULBitmap bitmap);
    private val ulBitmapGetBppHandle = Native.downcall(
        "ulBitmapGetBpp",
        FunctionDescriptor.of(JAVA_INT, ADDRESS)
    );

    fun ulBitmapGetBpp(bitmap: MemorySegment): Int {
        return ulBitmapGetBppHandle.invokeExact(bitmap) as Int;
    }

    // uint32_t ulBitmapGetRowBytes(ULBitmap bitmap);
    private val ulBitmapGetRowBytesHandle = Native.downcall(
        "ulBitmapGetRowBytes",
        FunctionDescriptor.of(JAVA_INT, ADDRESS)
    );

    fun ulBitmapGetRowBytes(bitmap: MemorySegment): Int {
        return ulBitmapGetRowBytesHandle.invokeExact(bitmap) as Int;
    }

    // size_t ulBitmapGetSize(ULBitmap bitmap);
    private val ulBitmapGetSizeHandle = Native.downcall(
        "ulBitmapGetSize",
        FunctionDescriptor.of(JAVA_LONG, ADDRESS)
    );

    fun ulBitmapGetSize(bitmap: MemorySegment): Long {
        // size_t is carried as JAVA_LONG, which matches 64-bit platforms; this byte count is what
        // reinterpreting a pixel address needs.
        return ulBitmapGetSizeHandle.invokeExact(bitmap) as Long;
    }

    // bool ulBitmapOwnsPixels(ULBitmap bitmap);
    private val ulBitmapOwnsPixelsHandle = Native.downcall(
        "ulBitmapOwnsPixels",
        FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS)
    );

    fun ulBitmapOwnsPixels(bitmap: MemorySegment): Boolean {
        // JAVA_BOOLEAN carries the C bool, so the Boolean cast must stay for invokeExact to match.
        return ulBitmapOwnsPixelsHandle.invokeExact(bitmap) as Boolean;
    }

    // void* ulBitmapLockPixels(ULBitmap bitmap);
    private val ulBitmapLockPixelsHandle = Native.downcall(
        "ulBitmapLockPixels",
        FunctionDescriptor.of(ADDRESS, ADDRESS)
    );

    fun ulBitmapLockPixels(bitmap: MemorySegment): MemorySegment {
        // A downcall that returns ADDRESS without a target layout gives a zero-length segment, so
        // reading the pixels needs reinterpret, for example with the size from ulBitmapGetSize.
        return ulBitmapLockPixelsHandle.invokeExact(bitmap) as MemorySegment;
    }

    // void ulBitmapUnlockPixels(ULBitmap bitmap);
    private val ulBitmapUnlockPixelsHandle = Native.downcall(
        "ulBitmapUnlockPixels",
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    fun ulBitmapUnlockPixels(bitmap: MemorySegment) {
        // With an ofVoid descriptor, invokeExact is called as a plain statement with no cast;
        // using its result would change the call type and fail.
        ulBitmapUnlockPixelsHandle.invokeExact(bitmap);
    }

    // void* ulBitmapRawPixels(ULBitmap bitmap);
    private val ulBitmapRawPixelsHandle = Native.downcall(
        "ulBitmapRawPixels",
        FunctionDescriptor.of(ADDRESS, ADDRESS)
    );

    fun ulBitmapRawPixels(bitmap: MemorySegment): MemorySegment {
        // This is also a zero-length segment and has to be reinterpreted before any pixel read.
        return ulBitmapRawPixelsHandle.invokeExact(bitmap) as MemorySegment;
    }

    // bool ulBitmapIsEmpty(ULBitmap bitmap);
    private val ulBitmapIsEmptyHandle = Native.downcall(
        "ulBitmapIsEmpty",
        FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS)
    );

    fun ulBitmapIsEmpty(bitmap: MemorySegment): Boolean {
        return ulBitmapIsEmptyHandle.invokeExact(bitmap) as Boolean;
    }

    // void ulBitmapErase(ULBitmap bitmap);
    private val ulBitmapEraseHandle = Native.downcall(
        "ulBitmapErase",
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    fun ulBitmapErase(bitmap: MemorySegment) {
        ulBitmapEraseHandle.invokeExact(bitmap);
    }

    // bool ulBitmapWritePNG(ULBitmap bitmap, const char* path);
    private val ulBitmapWritePNGHandle = Native.downcall(
        "ulBitmapWritePNG",
        FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS)
    );

    fun ulBitmapWritePNG(bitmap: MemorySegment, path: MemorySegment): Boolean {
        // path must point to a NUL-terminated C string in native memory, such as one from
        // Arena.allocateFrom, and the Boolean is the C function's bool result.
        return ulBitmapWritePNGHandle.invokeExact(bitmap, path) as Boolean;
    }

    // void ulBitmapSwapRedBlueChannels(ULBitmap bitmap);
    private val ulBitmapSwapRedBlueChannelsHandle = Native.downcall(
        "ulBitmapSwapRedBlueChannels",
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    fun ulBitmapSwapRedBlueChannels(bitmap: MemorySegment) {
        // Like the other void calls, this returns nothing, so any effect on the pixels is seen
        // only by reading them again through a pixel address.
        ulBitmapSwapRedBlueChannelsHandle.invokeExact(bitmap);
    }

}
