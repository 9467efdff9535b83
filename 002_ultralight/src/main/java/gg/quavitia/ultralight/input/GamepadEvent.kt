/*
 * Describes a gamepad connecting or disconnecting and lends a native event built from it to a
 * callback, freeing that event afterwards.
 */
package gg.quavitia.ultralight.input

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlGamepadEvent
import java.lang.foreign.MemorySegment

/**
 * Gamepad connect or disconnect event.
 * [withNative] creates the native ULGamepadEvent and destroys it after the block returns.
 */
data class GamepadEvent(
    val index: Int,
    val type: GamepadEventType,
) {
    internal fun <R> withNative(block: (MemorySegment) -> R): R {
        Ultralight.ensureLoaded()
        // The native call receives the enum's declared int value, not its ordinal.
        val event = UlGamepadEvent.ulCreateGamepadEvent(index, type.value)
        try {
            return block(event)
        } finally {
            UlGamepadEvent.ulDestroyGamepadEvent(event)
        }
    }
}
