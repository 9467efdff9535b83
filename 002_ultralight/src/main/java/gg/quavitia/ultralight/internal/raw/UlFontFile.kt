/*
 * Binds three native font-file functions as method handles that are built once, when the object is
 * first used, and exposes each as a thin Kotlin call. Both create functions take one pointer and
 * return a pointer, which the caller later passes to ulDestroyFontFile exactly once; nothing here
 * tracks or frees it.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

internal object UlFontFile {
    private val h_ulFontFileCreateFromFilePath: MethodHandle = Native.downcall(
        "ulFontFileCreateFromFilePath",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
    )

    private val h_ulFontFileCreateFromBuffer: MethodHandle = Native.downcall(
        "ulFontFileCreateFromBuffer",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
    )

    private val h_ulDestroyFontFile: MethodHandle = Native.downcall(
        "ulDestroyFontFile",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
    )

    /**
     * The argument and the cast must match the descriptor exactly, because invokeExact rejects any
     * other call type.
     */
    fun ulFontFileCreateFromFilePath(filePath: MemorySegment): MemorySegment =
        h_ulFontFileCreateFromFilePath.invokeExact(filePath) as MemorySegment

    fun ulFontFileCreateFromBuffer(buffer: MemorySegment): MemorySegment =
        h_ulFontFileCreateFromBuffer.invokeExact(buffer) as MemorySegment

    fun ulDestroyFontFile(fontFile: MemorySegment) {
        h_ulDestroyFontFile.invokeExact(fontFile)
    }
}
