/*
 * Scroll event data that becomes a native event only while a callback runs.
 */
package gg.quavitia.ultralight.input

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlScrollEvent

import java.lang.foreign.MemorySegment

data class ScrollEvent(
    val type: ScrollEventType,
    val deltaX: Int,
    val deltaY: Int
) {
    // Creates the native event, hands it to block and always destroys it afterwards.
    internal inline fun <R> withNative(block: (MemorySegment) -> R): R {
        Ultralight.ensureLoaded()
        val event = UlScrollEvent.ulCreateScrollEvent(type.value, deltaX, deltaY)
        try {
            return block(event)
        } finally {
            // The finally block destroys the native event after both a normal return and an
            // exception, so the segment is invalid once withNative ends.
            UlScrollEvent.ulDestroyScrollEvent(event)
        }
    }
}
