/*
 * Exposes the native constructors and destructors for three kinds of gamepad event: a plain event,
 * an axis event and a button event. Each kind has its own create and destroy handle, and a pointer
 * returned by one create call goes to the matching destroy call, not to another kind's. Handles
 * are resolved once, when the object initialises, from the symbol names and descriptors given.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

internal object UlGamepadEvent {
    private val h_ulCreateGamepadEvent: MethodHandle = Native.downcall(
        "ulCreateGamepadEvent",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT)
    )

    private val h_ulDestroyGamepadEvent: MethodHandle = Native.downcall(
        "ulDestroyGamepadEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
    )

    /**
     * Two ints followed by a double; invokeExact needs the Kotlin arguments to be exactly Int,
     * Int, Double in this order, so a Float or Long value fails at call time instead of being
     * converted.
     */
    private val h_ulCreateGamepadAxisEvent: MethodHandle = Native.downcall(
        "ulCreateGamepadAxisEvent",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_DOUBLE
        )
    )

    private val h_ulDestroyGamepadAxisEvent: MethodHandle = Native.downcall(
        "ulDestroyGamepadAxisEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
    )

    private val h_ulCreateGamepadButtonEvent: MethodHandle = Native.downcall(
        "ulCreateGamepadButtonEvent",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_DOUBLE
        )
    )

    private val h_ulDestroyGamepadButtonEvent: MethodHandle = Native.downcall(
        "ulDestroyGamepadButtonEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
    )

    fun ulCreateGamepadEvent(index: Int, type: Int): MemorySegment =
        h_ulCreateGamepadEvent.invokeExact(index, type) as MemorySegment

    fun ulDestroyGamepadEvent(evt: MemorySegment) {
        h_ulDestroyGamepadEvent.invokeExact(evt)
    }

    fun ulCreateGamepadAxisEvent(index: Int, axisIndex: Int, value: Double): MemorySegment =
        h_ulCreateGamepadAxisEvent.invokeExact(index, axisIndex, value) as MemorySegment

    fun ulDestroyGamepadAxisEvent(evt: MemorySegment) {
        h_ulDestroyGamepadAxisEvent.invokeExact(evt)
    }

    /**
     * Has the same argument shape as the axis event, so the second Int here is a button index and
     * the Double is its value.
     */
    fun ulCreateGamepadButtonEvent(index: Int, buttonIndex: Int, value: Double): MemorySegment =
        h_ulCreateGamepadButtonEvent.invokeExact(index, buttonIndex, value) as MemorySegment

    fun ulDestroyGamepadButtonEvent(evt: MemorySegment) {
        h_ulDestroyGamepadButtonEvent.invokeExact(evt)
    }
}
