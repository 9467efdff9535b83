/*
 * Checks SdlKeyMap: virtual key codes taken from the keycode for letters and from the scancode
 * otherwise, with a keycode fallback and 0 for anything unmapped or out of range, modifier masks
 * folded to KeyModifier sets, and keypad scancode detection.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.input.KeyModifier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SdlKeyMapTest {
    @Test
    fun `letters follow the layout, other keys the physical scancode, then the keycode`() {
        // AZERTY: the QWERTY-Q key (scancode 20) types 'a', so it is VK A.
        assertEquals(65, SdlKeyMap.virtualKeyCode('a'.code, 20))
        assertEquals(112, SdlKeyMap.virtualKeyCode(0x4000003A, 58)) // F1
        assertEquals(100, SdlKeyMap.virtualKeyCode(0x4000005C, 92)) // KP 4 with NumLock on
        assertEquals(37, SdlKeyMap.virtualKeyCode(0x4000005C, 92, numLock = false)) // Left
        // Unmapped scancodes fall back to the keycode: its embedded scancode, else punctuation.
        assertEquals(112, SdlKeyMap.virtualKeyCode(0x4000003A, 0))
        assertEquals(186, SdlKeyMap.virtualKeyCode(':'.code, 0))
        assertEquals(0, SdlKeyMap.virtualKeyCode(0x2603, 0))
        assertEquals(0, SdlKeyMap.virtualKeyCodeForScancode(-1))
        // Negative and too-large scancodes give 0 rather than failing.
        assertEquals(0, SdlKeyMap.virtualKeyCodeForScancode(512))
    }

    @Test
    fun `modifier masks fold left and right keys and ignore other bits`() {
        assertEquals(setOf(KeyModifier.CTRL, KeyModifier.SHIFT), SdlKeyMap.modifiers(0x41))
        assertEquals(setOf(KeyModifier.ALT, KeyModifier.META), SdlKeyMap.modifiers(0x200 or 0x800))
        // Neither 0x1000, the num-lock bit, nor 0x2000 adds a modifier.
        assertEquals(emptySet(), SdlKeyMap.modifiers(0x1000 or 0x2000))
    }

    @Test
    fun `keypad scancodes are recognised`() {
        assertTrue(SdlKeyMap.isKeypad(84))
        assertTrue(SdlKeyMap.isKeypad(134))
        assertFalse(SdlKeyMap.isKeypad(40))
        assertFalse(SdlKeyMap.isKeypad(-5))
    }
}
