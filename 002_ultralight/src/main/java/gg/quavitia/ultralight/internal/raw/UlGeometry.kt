/*
 * Wraps native helpers that test or produce empty rectangles, in float and int variants described
 * by Layouts.RECT and Layouts.INT_RECT. Rectangles travel by value: the tests take a segment laid
 * out as the struct, and the makers return a struct that the Java linker writes into memory taken
 * from a caller-supplied SegmentAllocator.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.SegmentAllocator
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

internal object UlGeometry {
    private val h_ulRectIsEmpty: MethodHandle = Native.downcall(
        "ulRectIsEmpty",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, Layouts.RECT)
    )

    private val h_ulRectMakeEmpty: MethodHandle = Native.downcall(
        "ulRectMakeEmpty",
        FunctionDescriptor.of(Layouts.RECT)
    )

    private val h_ulIntRectIsEmpty: MethodHandle = Native.downcall(
        "ulIntRectIsEmpty",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, Layouts.INT_RECT)
    )

    private val h_ulIntRectMakeEmpty: MethodHandle = Native.downcall(
        "ulIntRectMakeEmpty",
        FunctionDescriptor.of(Layouts.INT_RECT)
    )

    fun ulRectIsEmpty(rect: MemorySegment): Boolean =
        h_ulRectIsEmpty.invokeExact(rect) as Boolean

    /**
     * The allocator is the leading argument the linker adds for struct returns; the result lives
     * only as long as memory from that allocator, so a segment from an Arena becomes invalid when
     * the arena closes.
     */
    fun ulRectMakeEmpty(allocator: SegmentAllocator): MemorySegment =
        h_ulRectMakeEmpty.invokeExact(allocator) as MemorySegment

    fun ulIntRectIsEmpty(rect: MemorySegment): Boolean =
        h_ulIntRectIsEmpty.invokeExact(rect) as Boolean

    fun ulIntRectMakeEmpty(allocator: SegmentAllocator): MemorySegment =
        h_ulIntRectMakeEmpty.invokeExact(allocator) as MemorySegment
}
