/*
 * Holds one keyboard event and lends a native key event built from it to a callback. Both text
 * fields are first turned into native strings, then the event is created from them plus the
 * modifier mask. All three native objects are freed in reverse order of creation when the callback
 * returns or throws.
 */
package gg.quavitia.ultralight.input

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.UlKeyEvent
import gg.quavitia.ultralight.internal.raw.UlString
import java.lang.foreign.MemorySegment

/**
 * Keyboard event value.
 * [withNative] creates the native ULKeyEvent (and its ULStrings) and destroys them after the block returns.
 */
data class KeyEvent(
    val type: KeyEventType,
    val modifiers: Set<KeyModifier> = emptySet(),
    val virtualKeyCode: Int,
    val nativeKeyCode: Int = virtualKeyCode,
    val text: String = "",
    val unmodifiedText: String = text,
    val isKeypad: Boolean = false,
    val isAutoRepeat: Boolean = false,
    val isSystemKey: Boolean = false,
) {
    internal fun <R> withNative(block: (MemorySegment) -> R): R {
        Ultralight.ensureLoaded()
        // Each native object gets its own try, so if a later create call throws, the ones already
        // made are still destroyed.
        val textString = text.newUlString()
        try {
            val unmodifiedString = unmodifiedText.newUlString()
            try {
                // Modifiers are collapsed to a bit mask here, for example {CTRL, SHIFT} becomes
                // 0x2 or 0x8 = 0xA.
                val event =
                    UlKeyEvent.ulCreateKeyEvent(
                        type.value,
                        modifiers.toMask(),
                        virtualKeyCode,
                        nativeKeyCode,
                        textString,
                        unmodifiedString,
                        isKeypad,
                        isAutoRepeat,
                        isSystemKey,
                    )
                // The event is destroyed before the strings it was created from, and block must
                // not keep the segment.
                try {
                    return block(event)
                } finally {
                    UlKeyEvent.ulDestroyKeyEvent(event)
                }
            } finally {
                UlString.ulDestroyString(unmodifiedString)
            }
        } finally {
            UlString.ulDestroyString(textString)
        }
    }
}
