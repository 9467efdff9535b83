/*
 * Binds the native Ultralight version queries as FFM handles, which are built once when UlDefines
 * is first accessed. The three numeric queries return Kotlin Ints directly. The two string queries
 * return raw MemorySegment addresses that the caller must read itself.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle

/** FFM downcalls for the Ultralight version helpers. */
internal object UlDefines {

    private val h_ulVersionString: MethodHandle = Native.downcall(
        "ulVersionString",
        FunctionDescriptor.of(ADDRESS),
    )

    private val h_ulVersionMajor: MethodHandle = Native.downcall(
        "ulVersionMajor",
        FunctionDescriptor.of(JAVA_INT),
    )

    private val h_ulVersionMinor: MethodHandle = Native.downcall(
        "ulVersionMinor",
        FunctionDescriptor.of(JAVA_INT),
    )

    private val h_ulVersionPatch: MethodHandle = Native.downcall(
        "ulVersionPatch",
        FunctionDescriptor.of(JAVA_INT),
    )

    private val h_ulWebKitVersionString: MethodHandle = Native.downcall(
        "ulWebKitVersionString",
        FunctionDescriptor.of(ADDRESS),
    )

    /**
     * The cast to MemorySegment fixes invokeExact's call-site return type so it matches the
     * ADDRESS return layout. The segment is returned without being read.
     */
    fun ulVersionString(): MemorySegment = h_ulVersionString.invokeExact() as MemorySegment
    /**
     * The as Int cast gives invokeExact a primitive int return type, matching JAVA_INT.
     */
    fun ulVersionMajor(): Int = h_ulVersionMajor.invokeExact() as Int
    fun ulVersionMinor(): Int = h_ulVersionMinor.invokeExact() as Int
    fun ulVersionPatch(): Int = h_ulVersionPatch.invokeExact() as Int
    /**
     * Like ulVersionString, this returns the raw address unread.
     */
    fun ulWebKitVersionString(): MemorySegment = h_ulWebKitVersionString.invokeExact() as MemorySegment
}
