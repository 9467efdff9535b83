/*
 * Binds Ultralight's buffer functions through the Java foreign function API and exposes each one
 * as a plain Kotlin call on raw memory segments. Each native handle is looked up once, when the
 * object initializes, through Native.downcall. The wrappers call their handle with invokeExact, so
 * the argument types and result casts must match each descriptor exactly.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle

object UlBuffer {
    /**
     * The descriptor's argument order is data pointer, byte count, user-data pointer and
     * destruction-callback pointer, and it returns the new buffer's address.
     */
    private val h_ulCreateBuffer: MethodHandle = Native.downcall(
        "ulCreateBuffer",
        FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_LONG, ADDRESS, ADDRESS)
    )

    private val h_ulCreateBufferFromCopy: MethodHandle = Native.downcall(
        "ulCreateBufferFromCopy",
        FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_LONG)
    )

    private val h_ulDestroyBuffer: MethodHandle = Native.downcall(
        "ulDestroyBuffer",
        FunctionDescriptor.ofVoid(ADDRESS)
    )

    private val h_ulBufferGetData: MethodHandle = Native.downcall(
        "ulBufferGetData",
        FunctionDescriptor.of(ADDRESS, ADDRESS)
    )

    private val h_ulBufferGetSize: MethodHandle = Native.downcall(
        "ulBufferGetSize",
        FunctionDescriptor.of(JAVA_LONG, ADDRESS)
    )

    private val h_ulBufferGetUserData: MethodHandle = Native.downcall(
        "ulBufferGetUserData",
        FunctionDescriptor.of(ADDRESS, ADDRESS)
    )

    private val h_ulBufferOwnsData: MethodHandle = Native.downcall(
        "ulBufferOwnsData",
        FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS)
    )

    /**
     * MemorySegment fills each ADDRESS slot and Long fills JAVA_LONG; the trailing cast sets the
     * return type for the exact call.
     */
    fun ulCreateBuffer(
        data: MemorySegment,
        size: Long,
        userData: MemorySegment,
        destructionCallback: MemorySegment
    ): MemorySegment = h_ulCreateBuffer.invokeExact(data, size, userData, destructionCallback) as MemorySegment

    fun ulCreateBufferFromCopy(
        data: MemorySegment,
        size: Long
    ): MemorySegment = h_ulCreateBufferFromCopy.invokeExact(data, size) as MemorySegment

    /**
     * The call is a statement with no cast, which matches the void descriptor.
     */
    fun ulDestroyBuffer(buffer: MemorySegment) {
        h_ulDestroyBuffer.invokeExact(buffer)
    }

    fun ulBufferGetData(buffer: MemorySegment): MemorySegment =
        h_ulBufferGetData.invokeExact(buffer) as MemorySegment

    /**
     * The Long and Boolean casts here and below must stay in step with the JAVA_LONG and
     * JAVA_BOOLEAN return layouts.
     */
    fun ulBufferGetSize(buffer: MemorySegment): Long =
        h_ulBufferGetSize.invokeExact(buffer) as Long

    fun ulBufferGetUserData(buffer: MemorySegment): MemorySegment =
        h_ulBufferGetUserData.invokeExact(buffer) as MemorySegment

    fun ulBufferOwnsData(buffer: MemorySegment): Boolean =
        h_ulBufferOwnsData.invokeExact(buffer) as Boolean
}
