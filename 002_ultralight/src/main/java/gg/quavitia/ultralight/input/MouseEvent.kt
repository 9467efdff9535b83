/*
 * Holds a mouse event as plain values and turns it into a native event that lives only while a
 * callback runs.
 */
package gg.quavitia.ultralight.input

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlMouseEvent

import java.lang.foreign.MemorySegment

data class MouseEvent(
    val type: MouseEventType,
    val x: Int,
    val y: Int,
    val button: MouseButton = MouseButton.NONE
) {
    // Creates the native event, hands it to block and always destroys it afterwards.
    internal inline fun <R> withNative(block: (MemorySegment) -> R): R {
        // Runs before the native create call, so the library is ready when the event is built.
        Ultralight.ensureLoaded()
        val event = UlMouseEvent.ulCreateMouseEvent(type.value, x, y, button.value)
        try {
            return block(event)
        } finally {
            // Runs even if block throws, so block must not keep the segment after it returns.
            UlMouseEvent.ulDestroyMouseEvent(event)
        }
    }
}
