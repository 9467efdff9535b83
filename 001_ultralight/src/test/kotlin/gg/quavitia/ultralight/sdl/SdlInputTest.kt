/*
 * Pushes real SDL events into SDL's queue and checks, through the views' log lines, what two
 * overlays receive after SdlApp.pollEvents: keys with modifiers, text as CHAR events, mouse events
 * in view pixels with click focus and capture, wheel scrolling, the hovered view's cursor, and
 * clipboard copy and paste. Overlay a sits at (0, 0) and b at (200, 50), each 150 by 100.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.Cursor
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.lwjgl.sdl.SDLClipboard
import org.lwjgl.sdl.SDLEvents
import org.lwjgl.sdl.SDLKeycode
import org.lwjgl.sdl.SDLMouse
import org.lwjgl.sdl.SDLScancode
import org.lwjgl.sdl.SDLVideo
import org.lwjgl.sdl.SDL_TextInputEvent
import org.lwjgl.system.MemoryUtil

/** Real SDL events, pushed into SDL's queue, reaching the stand-in's views through [SdlApp.pollEvents]. */
class SdlInputTest {
    private val app = testApp()
    private val log = ViewLog()
    private val a = app.createOverlay(150, 100, focus = true)
    private val b = app.createOverlay(150, 100, x = 200, y = 50)

    init {
        // Away from Xvfb's pointer, which rests at the screen's centre.
        SDLVideo.SDL_SetWindowPosition(app.window.handle, 0, 0)
        SDLVideo.SDL_SyncWindow(app.window.handle)
        // Hovering each overlay in turn makes it log a line, so its view id can be named; take
        // then drops these lines.
        mouse(SDLEvents.SDL_EVENT_MOUSE_MOTION, 10f, 10f)
        log.name("a")
        mouse(SDLEvents.SDL_EVENT_MOUSE_MOTION, 210f, 60f)
        log.name("b")
        log.take()
    }

    @AfterTest
    fun close() = app.close()

    private fun mouse(type: Int, x: Float, y: Float, down: Boolean = false) {
        pushEvent(type) {
            if (type == SDLEvents.SDL_EVENT_MOUSE_MOTION) motion().windowID(app.window.id).x(x).y(y)
            else button().windowID(app.window.id).button(SDLMouse.SDL_BUTTON_LEFT.toByte()).down(down).x(x).y(y)
        }
        // Each helper polls at once, so the event is delivered before the test's next step.
        app.pollEvents()
    }

    private fun key(down: Boolean, key: Int, scancode: Int, mod: Int) {
        pushEvent(if (down) SDLEvents.SDL_EVENT_KEY_DOWN else SDLEvents.SDL_EVENT_KEY_UP) {
            key().windowID(app.window.id).key(key).scancode(scancode).mod(mod.toShort()).down(down)
        }
        app.pollEvents()
    }

    private fun wheel(y: Float) {
        pushEvent(SDLEvents.SDL_EVENT_MOUSE_WHEEL) { wheel().windowID(app.window.id).y(y).mouse_x(260f).mouse_y(70f) }
        app.pollEvents()
    }

    @Test
    fun `keys reach the focused view with Windows key codes and modifiers, and text as CHAR events`() {
        b.focus()
        key(true, SDLKeycode.SDLK_A, SDLScancode.SDL_SCANCODE_A, SDLKeycode.SDL_KMOD_LCTRL or SDLKeycode.SDL_KMOD_LSHIFT)
        key(false, SDLKeycode.SDLK_A, SDLScancode.SDL_SCANCODE_A, 0)
        val text = MemoryUtil.memUTF8("hé")
        pushEvent(SDLEvents.SDL_EVENT_TEXT_INPUT) { SDL_TextInputEvent.ntext(text().windowID(app.window.id).address(), text) }
        app.pollEvents()
        // SDL reads the text through this pointer while polling, so the buffer is freed only after
        // pollEvents.
        MemoryUtil.memFree(text)
        // Ctrl and Shift give modifiers=10 and scancode A gives native code 4; each code point of
        // the text, 104 for h and 233 for é, becomes one CHAR's virtual key code.
        assertEquals(
            listOf(
                "b KeyEvent type=RAW_KEY_DOWN modifiers=10 virtual_key_code=65 native_key_code=4 text=\"\"",
                "b KeyEvent type=KEY_UP modifiers=0 virtual_key_code=65 native_key_code=4 text=\"\"",
                "b KeyEvent type=CHAR modifiers=0 virtual_key_code=104 native_key_code=0 text=\"h\"",
                "b KeyEvent type=CHAR modifiers=0 virtual_key_code=233 native_key_code=0 text=\"é\"",
            ),
            log.take().map { it.substringBefore(" unmodified_text") },
        )
    }

    @Test
    fun `the mouse reaches the view under it in view pixels, a click focuses and captures it until release`() {
        mouse(SDLEvents.SDL_EVENT_MOUSE_MOTION, 260f, 70f)
        mouse(SDLEvents.SDL_EVENT_MOUSE_BUTTON_DOWN, 260f, 70f, down = true)
        assertTrue(b.view.hasFocus && b.hasFocus)
        assertFalse(a.view.hasFocus)
        mouse(SDLEvents.SDL_EVENT_MOUSE_MOTION, 10f, 10f)
        mouse(SDLEvents.SDL_EVENT_MOUSE_BUTTON_UP, 10f, 10f)
        mouse(SDLEvents.SDL_EVENT_MOUSE_MOTION, 20f, 10f)
        // (260, 70) minus b's origin (200, 50) is (60, 20); while captured, (10, 10) gives (-190,
        // -40); after release b gets a leave at (-1, -1) and a, under (20, 10), gets the move.
        assertEquals(
            listOf(
                "b MouseEvent type=MOVED x=60 y=20 button=NONE",
                "b MouseEvent type=DOWN x=60 y=20 button=LEFT",
                "b MouseEvent type=MOVED x=-190 y=-40 button=LEFT",
                "b MouseEvent type=UP x=-190 y=-40 button=LEFT",
                "b MouseEvent type=MOVED x=-1 y=-1 button=NONE",
                "a MouseEvent type=MOVED x=20 y=10 button=NONE",
            ),
            log.take(),
        )
    }

    @Test
    fun `the wheel scrolls the view under the pointer at once, or spread over frames when smooth`() {
        app.router.smoothScrolling = null
        // Without smoothing, one tick over b scrolls 100 pixels at once.
        wheel(1f)
        assertEquals(listOf("b ScrollEvent type=BY_PIXEL delta_x=0 delta_y=100"), log.take())

        app.router.smoothScrolling = SdlSmoothScrollOptions()
        wheel(-1f)
        // Smoothing banks the tick and emits nothing until advanceScroll; sixty 1/60 s steps pay
        // it out in several steps that sum to -100.
        assertEquals(emptyList(), log.take())
        repeat(60) { app.advanceScroll(1.0 / 60) }
        val steps = log.take().map { it.substringAfter("delta_y=").toInt() }
        assertTrue(steps.size > 3, "steps: $steps")
        assertEquals(-100, steps.sum())
    }

    @Test
    fun `the hovered view's cursor becomes the SDL system cursor`() {
        mouse(SDLEvents.SDL_EVENT_MOUSE_MOTION, 260f, 70f)
        assertEquals(Cursor.POINTER, app.cursors.current)
        // This takes effect because b is hovered, and I_BEAM replaces SDL's default cursor.
        b.view.onChangeCursor!!(Cursor.I_BEAM)
        assertEquals(Cursor.I_BEAM, app.cursors.current)
        assertNotEquals(SDLMouse.SDL_GetDefaultCursor(), SDLMouse.SDL_GetCursor())
        // a is not hovered, so its NONE leaves the cursor shown; the same request from b hides it.
        a.view.onChangeCursor!!(Cursor.NONE)
        assertTrue(SDLMouse.SDL_CursorVisible())
        b.view.onChangeCursor!!(Cursor.NONE)
        assertFalse(SDLMouse.SDL_CursorVisible())
    }

    @Test
    fun `Ctrl+V pastes the SDL clipboard into the view and Ctrl+C copies it back`() {
        b.focus()
        SDLClipboard.SDL_SetClipboardText("pasted")
        key(true, SDLKeycode.SDLK_V, SDLScancode.SDL_SCANCODE_V, SDLKeycode.SDL_KMOD_LCTRL)
        // The clipboard is overwritten between paste and copy, so reading pasted back shows Ctrl+C
        // took the text from the view.
        SDLClipboard.SDL_SetClipboardText("replaced")
        key(true, SDLKeycode.SDLK_C, SDLScancode.SDL_SCANCODE_C, SDLKeycode.SDL_KMOD_LCTRL)
        assertEquals("pasted", SDLClipboard.SDL_GetClipboardText())
    }
}
