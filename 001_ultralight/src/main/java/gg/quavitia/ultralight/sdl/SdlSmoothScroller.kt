/*
 * Spreads banked wheel deltas over later frames so scrolling glides instead of jumping. add only
 * grows the pending amounts, and each step call moves an exponentially decaying share of them into
 * the carry and returns the whole pixels. The call stops once both axes are nearly drained. The
 * pending and carry fields are the only state that add, step and cancel share, and cancel clears
 * all four at once.
 */
package gg.quavitia.ultralight.sdl

import kotlin.math.abs
import kotlin.math.exp

/**
 * An accumulate-and-decay smoother for wheel scrolling.
 *
 * Incoming wheel deltas are banked and released over time with exponential decay:
 *
 * ```
 * each frame:  d = pending X/Y * (1 - exp(-elapsedSeconds / timeConstant))
 *              pending_X,Y  -= d
 *              carry_X,Y    += d      // sub-unit fraction kept for the next frame
 *              emit carry_X, carry_Y truncated to whole units;  carry := carry - emitted
 * ```
 *
 * The decay is driven by real elapsed time, so it does not depend on the frame rate.
 *
 * [step] yields only integer pixel deltas. Once the pending amount on both axes falls below
 * [FINISH_THRESHOLD], the rounded remainder is emitted and the scroller resets. Not thread-safe.
 */
class SdlSmoothScroller(private val options: SdlSmoothScrollOptions) {

    /** Delta banked but not yet emitted. */
    private var pendingX = 0.0
    /**
     * The two axes are kept apart and never mixed, so a horizontal wheel delta cannot leak into
     * the vertical output.
     */
    private var pendingY = 0.0

    /** The sub-unit fraction carried across frames (true position = emitted + carry). */
    private var carryX = 0.0
    private var carryY = 0.0

    /** True while banked or carried delta remains. */
    val isActive: Boolean get() = pendingX != 0.0 || pendingY != 0.0 || carryX != 0.0 || carryY != 0.0

    /** Bank a wheel delta. */
    fun add(dx: Float, dy: Float) {
        // Deltas add up, so a second wheel tick before the first drains stretches the same glide.
        pendingX += dx
        pendingY += dy
    }

    /**
     * Drops all banked and carried motion at once, so isActive turns false and the next step
     * returns null.
     */
    fun cancel() {
        pendingX = 0.0
        pendingY = 0.0
        carryX = 0.0
        carryY = 0.0
    }

    /**
     * Advance the smoothing by [deltaSeconds] of real elapsed time and return the integer pixel
     * scroll to emit this frame, or null when nothing is due (below a pixel, or inactive).
     */
    fun step(deltaSeconds: Double): Pair<Int, Int>? {
        if (!isActive) return null
        // Clamp so a stalled frame does not release most of the bank in a single step.
        val dt = deltaSeconds.coerceIn(0.0, options.maxFrameSeconds)
        // f is the share of the bank released this frame and lies in [0, 1); for example, a 0.016
        // s frame with a 0.1 s time constant gives f ≈ 0.148.
        val f = 1.0 - exp(-dt / options.timeConstantSeconds)

        // With pending 100 and f 0.148, dX is 14.8, so pendingX falls to 85.2.
        val dX = take(pendingX, f)
        val dY = take(pendingY, f)
        pendingX -= dX
        pendingY -= dY

        carryX += dX
        carryY += dY
        // toInt truncates toward zero, so carry 14.8 emits 14 and keeps 0.8, and carry -1.7 emits
        // -1 and keeps -0.7, which holds upward and downward scrolls alike.
        val emitX = carryX.toInt()
        val emitY = carryY.toInt()
        carryX -= emitX
        carryY -= emitY

        // Both axes are nearly drained: emit the rounded remainder and stop.
        if (abs(pendingX) < FINISH_THRESHOLD && abs(pendingY) < FINISH_THRESHOLD) {
            // The final pixel is rounded rather than truncated: carry 0.8 plus pending 0.3 rounds
            // to 1, so leftover fractions still land on the page.
            val tailX = Math.round(carryX + pendingX).toInt()
            val tailY = Math.round(carryY + pendingY).toInt()
            cancel()
            // cancel has already zeroed the state, so a null result here still leaves the scroller
            // inactive.
            return if (emitX + tailX == 0 && emitY + tailY == 0) null else (emitX + tailX) to (emitY + tailY)
        }
        return if (emitX == 0 && emitY == 0) null else emitX to emitY
    }

    private fun take(pending: Double, fraction: Double): Double = pending * fraction

    private companion object {
        /** Pending residual below which the current scroll is treated as complete. */
        const val FINISH_THRESHOLD = 0.5
    }
}
