/*
 * Checks SdlInputTranslator's conversions from SDL values to view input: key presses to raw and
 * CHAR events, text to CHAR events, button numbers to MouseButton, and wheel ticks to pixel scroll
 * events or deltas.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.input.KeyEvent
import gg.quavitia.ultralight.input.KeyEventType
import gg.quavitia.ultralight.input.KeyModifier
import gg.quavitia.ultralight.input.MouseButton
import gg.quavitia.ultralight.input.ScrollEvent
import gg.quavitia.ultralight.input.ScrollEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SdlInputTranslatorTest {
    @Test
    fun `enter key-down adds a carriage-return CHAR after the raw key, key-up does not`() {
        // keymod 0x1 yields SHIFT, and the repeat flag reaches the CHAR event.
        val down = SdlInputTranslator.keyEvents(down = true, keycode = 13, scancode = 40, keymod = 0x1, repeat = true)
        assertEquals(listOf(KeyEventType.RAW_KEY_DOWN, KeyEventType.CHAR), down.map { it.type })
        assertEquals("\r", down[1].text)
        assertEquals(setOf(KeyModifier.SHIFT), down[1].modifiers)
        assertEquals(true, down[1].isAutoRepeat)

        val up = SdlInputTranslator.keyEvents(down = false, keycode = 13, scancode = 40, keymod = 0, repeat = true)
        // The key-up equals a KEY_UP holding only the two codes, with no CHAR after it.
        assertEquals(listOf(KeyEvent(KeyEventType.KEY_UP, virtualKeyCode = 13, nativeKeyCode = 40)), up)
    }

    @Test
    fun `the num-lock bit of the mod mask selects keypad navigation`() {
        // Only the 0x1000 bit differs between the two calls.
        val on = SdlInputTranslator.keyEvents(true, 0x4000005C, 92, 0x1000, false).single()
        val off = SdlInputTranslator.keyEvents(true, 0x4000005C, 92, 0, false).single()
        assertEquals(100, on.virtualKeyCode)
        assertEquals(37, off.virtualKeyCode)
        assertEquals(true, off.isKeypad)
    }

    @Test
    fun `text becomes one CHAR per codepoint without control characters`() {
        val events = SdlInputTranslator.textEvents("a\t\uD83D\uDE00é")
        // The tab is dropped, the surrogate pair stays one CHAR, and that code point gets virtual
        // key code 0.
        assertEquals(listOf("a", "\uD83D\uDE00", "é"), events.map { it.text })
        assertEquals(listOf('a'.code, 0, 'é'.code), events.map { it.virtualKeyCode })
    }

    @Test
    fun `buttons and wheel ticks map to native values`() {
        assertEquals(listOf(MouseButton.LEFT, MouseButton.MIDDLE, MouseButton.RIGHT, null), (1..4).map(SdlInputTranslator::mouseButton))
        // Ticks scale by 100 pixels: (-0.3, 1.5) gives (-30, 150), negated by flipped to (30,
        // -150); 0.004 ticks is 0.4 pixel and gives no event.
        assertEquals(ScrollEvent(ScrollEventType.SCROLL_BY_PIXEL, 30, -150), SdlInputTranslator.scrollEvent(-0.3f, 1.5f, flipped = true))
        assertNull(SdlInputTranslator.scrollEvent(0.004f, 0f, flipped = false))
        // scrollDelta keeps fractions: (0.2, -0.05) times 100, negated, is (-20, 5).
        assertEquals(-20f to 5f, SdlInputTranslator.scrollDelta(0.2f, -0.05f, flipped = true))
    }
}
