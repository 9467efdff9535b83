/*
 * Checks SdlInputRouter with two recording targets that are their own sinks: the topmost target
 * under the pointer is chosen, positions are scaled by pixelScale and made local to it, a press
 * focuses and captures it until release, keys reach only the focused target, and losing window
 * focus releases held buttons and blocks keys.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.input.KeyEvent
import gg.quavitia.ultralight.input.MouseButton
import gg.quavitia.ultralight.input.MouseEvent
import gg.quavitia.ultralight.input.MouseEventType
import gg.quavitia.ultralight.input.ScrollEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SdlInputRouterTest {
    /** A target that records what reaches its sink. */
    private class Target(override val x: Int, override val y: Int) : SdlInputTarget, SdlInputSink {
        override val width = 100
        override val height = 100
        override var isHidden = false
        override val sink: SdlInputSink get() = this
        /**
         * Events and the focus and unfocus strings are kept in arrival order, so tests compare
         * whole sequences.
         */
        val events = ArrayList<Any>()
        override fun fireMouseEvent(event: MouseEvent) { events += event }
        override fun fireScrollEvent(event: ScrollEvent) { events += event }
        override fun fireKeyEvent(event: KeyEvent) { events += event }
        override fun focus() { events += "focus" }
        override fun unfocus() { events += "unfocus" }
    }

    @Test
    fun `the topmost target under the pointer gets local coordinates, a click focuses and captures it`() {
        val router = SdlInputRouter()
        val bottom = Target(0, 0)
        val top = Target(50, 50)
        router.add(bottom)
        router.add(top)
        router.pixelScale = 2f

        assertTrue(router.mouseMotion(30f, 40f)) // pixel (60, 80): both overlap, top wins
        // Window point (30, 40) times pixelScale 2 is pixel (60, 80), which is (10, 30) inside top
        // at (50, 50).
        assertEquals(listOf<Any>(MouseEvent(MouseEventType.MOUSE_MOVED, 10, 30)), top.events)
        assertTrue(router.mouseButton(1, down = true, x = 30f, y = 40f))
        assertSame(top, router.focused)
        // Dragging over the bottom target still reaches the captured one.
        router.mouseMotion(5f, 5f)
        // Pixel (10, 10) minus top's origin gives (-40, -40), and the held left button rides along
        // on the move.
        assertEquals(MouseEvent(MouseEventType.MOUSE_MOVED, -40, -40, MouseButton.LEFT), top.events.last())
        assertTrue(bottom.events.isEmpty())
        // Releasing over the bottom target ends the capture and moves hover there (top gets a leave).
        router.mouseButton(1, down = false, x = 5f, y = 5f)
        // The leave is a move to (-1, -1) with no button.
        assertEquals(MouseEvent(MouseEventType.MOUSE_MOVED, -1, -1), top.events.last())
        assertSame(bottom, router.hovered)
        // Keys go to the focused target only; a click on empty space clears focus.
        assertTrue(router.key(true, 'a'.code, 4, 0, false))
        // Pixel (1000, 1000) is outside both 100 by 100 targets, so the click is unhandled and top
        // loses focus.
        assertFalse(router.mouseButton(1, down = true, x = 500f, y = 500f))
        assertEquals(listOf("focus", "unfocus"), top.events.filterIsInstance<String>())
        assertFalse(router.key(true, 'a'.code, 4, 0, false))
        assertEquals(1, top.events.count { it is KeyEvent })
    }

    @Test
    fun `losing window focus releases held buttons and blocks keys until it returns`() {
        val router = SdlInputRouter()
        val target = Target(0, 0)
        router.add(target)
        // Button 3 maps to RIGHT.
        router.mouseButton(3, down = true, x = 10f, y = 10f)
        router.windowFocusChanged(false)
        // Losing focus sends the held button's MOUSE_UP at its last local point before the
        // unfocus.
        assertEquals(listOf<Any>(MouseEvent(MouseEventType.MOUSE_UP, 10, 10, MouseButton.RIGHT), "unfocus"), target.events.takeLast(2))
        assertFalse(router.key(true, 'a'.code, 4, 0, false))
        router.windowFocusChanged(true)
        assertEquals("focus", target.events.last())
        assertTrue(router.key(true, 'a'.code, 4, 0, false))
    }
}
