/*
 * Wraps one gamepad axis reading and lends a native event built from it to a callback, freeing
 * that event however the callback exits.
 */
package gg.quavitia.ultralight.input

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlGamepadEvent
import java.lang.foreign.MemorySegment

/**
 * Gamepad axis event value.
 * [withNative] creates the native ULGamepadAxisEvent and destroys it after the block returns.
 */
data class GamepadAxisEvent(
    val index: Int,
    val axisIndex: Int,
    val value: Double,
) {
    /**
     * The segment handed to block is destroyed as soon as block returns or throws, so block must
     * not keep it.
     */
    internal fun <R> withNative(block: (MemorySegment) -> R): R {
        Ultralight.ensureLoaded()
        val event = UlGamepadEvent.ulCreateGamepadAxisEvent(index, axisIndex, value)
        try {
            return block(event)
        } finally {
            UlGamepadEvent.ulDestroyGamepadAxisEvent(event)
        }
    }
}
