/*
 * Wraps the native scroll-event constructor and destructor as two Kotlin functions backed by
 * foreign downcall handles. The segment that ulCreateScrollEvent returns is the handle that
 * ulDestroyScrollEvent takes.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Scroll-event factory.
 *
 * The scroll event is an opaque handle constructed via
 * `ulCreateScrollEvent(type, deltaX, deltaY)`.
 */
object UlScrollEvent {
    private val h_ulCreateScrollEvent = Native.downcall(
        "ulCreateScrollEvent",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
        ),
    )

    private val h_ulDestroyScrollEvent = Native.downcall(
        "ulDestroyScrollEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * All three ints map to JAVA_INT in descriptor order, and invokeExact would reject any other
     * Kotlin type.
     */
    fun ulCreateScrollEvent(type: Int, deltaX: Int, deltaY: Int): MemorySegment {
        return h_ulCreateScrollEvent.invokeExact(type, deltaX, deltaY) as MemorySegment
    }

    fun ulDestroyScrollEvent(evt: MemorySegment) {
        h_ulDestroyScrollEvent.invokeExact(evt)
    }
}
