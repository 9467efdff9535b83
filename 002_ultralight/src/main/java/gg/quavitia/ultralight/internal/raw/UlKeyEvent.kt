/*
 * Wraps the native key-event constructors and destructor as Kotlin functions backed by foreign
 * downcall handles. The segment a constructor returns is the handle that ulDestroyKeyEvent takes.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Key-event factory. `ulCreateKeyEventWindows` is only exported by Windows builds; elsewhere its
 * handle throws when called.
 */
internal object UlKeyEvent {
    /**
     * Parameter order is type, modifiers, virtual and native key codes, text, unmodified text,
     * then the keypad, auto-repeat and system-key flags; invokeExact passes arguments by position,
     * so the layouts and the call below must keep this order.
     */
    private val h_ulCreateKeyEvent = Native.downcall(
        "ulCreateKeyEvent",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.JAVA_BOOLEAN,
        ),
    )

    /**
     * wParam and lParam are carried as 64-bit JAVA_LONG, the width of those message parameters on
     * 64-bit Windows.
     */
    private val h_ulCreateKeyEventWindows = Native.downcall(
        "ulCreateKeyEventWindows",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_BOOLEAN,
        ),
    )

    private val h_ulDestroyKeyEvent = Native.downcall(
        "ulDestroyKeyEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * Kotlin Int and Boolean match JAVA_INT and JAVA_BOOLEAN exactly, as invokeExact requires;
     * passing a Long for any of the int parameters would throw WrongMethodTypeException.
     */
    fun ulCreateKeyEvent(
        type: Int,
        modifiers: Int,
        virtualKeyCode: Int,
        nativeKeyCode: Int,
        text: MemorySegment,
        unmodifiedText: MemorySegment,
        isKeypad: Boolean,
        isAutoRepeat: Boolean,
        isSystemKey: Boolean,
    ): MemorySegment = h_ulCreateKeyEvent.invokeExact(
        type, modifiers, virtualKeyCode, nativeKeyCode, text, unmodifiedText, isKeypad, isAutoRepeat, isSystemKey,
    ) as MemorySegment

    fun ulCreateKeyEventWindows(type: Int, wParam: Long, lParam: Long, isSystemKey: Boolean): MemorySegment =
        h_ulCreateKeyEventWindows.invokeExact(type, wParam, lParam, isSystemKey) as MemorySegment

    /**
     * Destroy each event once, with the segment one of the two constructors returned.
     */
    fun ulDestroyKeyEvent(evt: MemorySegment) {
        h_ulDestroyKeyEvent.invokeExact(evt)
    }
}
