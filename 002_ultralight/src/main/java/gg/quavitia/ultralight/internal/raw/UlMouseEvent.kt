/*
 * Wraps the native mouse-event constructor and destructor as two Kotlin functions backed by
 * foreign downcall handles. The segment ulCreateMouseEvent returns is the handle that
 * ulDestroyMouseEvent takes.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

internal object UlMouseEvent {
    private val h_ulCreateMouseEvent = Native.downcall(
        "ulCreateMouseEvent",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
        ),
    )

    private val h_ulDestroyMouseEvent = Native.downcall(
        "ulDestroyMouseEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    fun ulCreateMouseEvent(type: Int, x: Int, y: Int, button: Int): MemorySegment =
        h_ulCreateMouseEvent.invokeExact(type, x, y, button) as MemorySegment

    fun ulDestroyMouseEvent(evt: MemorySegment) {
        h_ulDestroyMouseEvent.invokeExact(evt)
    }
}
