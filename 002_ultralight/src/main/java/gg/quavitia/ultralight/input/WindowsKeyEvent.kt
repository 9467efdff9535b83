/*
 * Key event built from raw wParam and lParam values and a system-key flag, turned into a native
 * event only while a callback runs.
 */
package gg.quavitia.ultralight.input

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlKeyEvent

import java.lang.foreign.MemorySegment

data class WindowsKeyEvent(
    val type: KeyEventType,
    val wParam: Long,
    val lParam: Long,
    val isSystemKey: Boolean = false
) {
    // Creates the native event, hands it to block and always destroys it afterwards.
    internal inline fun <R> withNative(block: (MemorySegment) -> R): R {
        Ultralight.ensureLoaded()
        val event = UlKeyEvent.ulCreateKeyEventWindows(type.value, wParam, lParam, isSystemKey)
        try {
            return block(event)
        } finally {
            // Destroyed in finally, so the segment is invalid once withNative returns, even after
            // an exception.
            UlKeyEvent.ulDestroyKeyEvent(event)
        }
    }
}
