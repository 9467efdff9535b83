/*
 * Checks SdlSmoothScroller, which banks scroll deltas and pays them out as integer steps over
 * frames, clamping long frames.
 */
package gg.quavitia.ultralight.sdl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SdlSmoothScrollerTest {
    /** Steps at 60 fps until the scroller drains (bounded) and returns every emitted step. */
    private fun drain(scroller: SdlSmoothScroller): List<Pair<Int, Int>> {
        val steps = ArrayList<Pair<Int, Int>>()
        var frames = 0
        // The 1000-frame bound keeps a scroller that never drains from looping forever; the
        // assertion after it then fails.
        while (scroller.isActive && frames++ < 1000) scroller.step(1.0 / 60)?.let(steps::add)
        assertFalse(scroller.isActive)
        return steps
    }

    @Test
    fun `a banked delta is spread over several frames and lands exactly, in both directions`() {
        val scroller = SdlSmoothScroller(SdlSmoothScrollOptions())
        scroller.add(-40f, 250f)
        val steps = drain(scroller)
        assertTrue(steps.size > 3, "steps: $steps")
        // Each step moves in the banked direction by less than the whole amount, and the sums
        // equal the banked (-40, 250) exactly.
        assertTrue(steps.all { it.second in 0..<250 && it.first <= 0 })
        assertEquals(-40 to 250, steps.sumOf { it.first } to steps.sumOf { it.second })
    }

    @Test
    fun `long frames are clamped and a zero frame emits nothing`() {
        val stalled = SdlSmoothScroller(SdlSmoothScrollOptions()).apply { add(0f, 1000f) }
        val capped = SdlSmoothScroller(SdlSmoothScrollOptions()).apply { add(0f, 1000f) }
        assertNull(stalled.step(0.0))
        // A 10-second frame yields the same step as a 0.05-second one from an equal bank, and
        // cancel drops the rest.
        assertEquals(capped.step(0.05), stalled.step(10.0))
        stalled.cancel()
        assertNull(stalled.step(0.05))
    }
}
