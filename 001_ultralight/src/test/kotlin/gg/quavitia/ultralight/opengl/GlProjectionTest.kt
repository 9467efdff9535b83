/*
 * Checks GlProjection.compute: it reads a 4x4 float matrix at an offset in a native state block,
 * combines it with a pixel-to-clip projection for a 200 by 100 target, and writes the result
 * column-major to out.
 */
package gg.quavitia.ultralight.opengl

import java.lang.foreign.Arena
import java.lang.foreign.ValueLayout.JAVA_FLOAT
import kotlin.test.Test
import kotlin.math.abs
import kotlin.test.assertTrue

class GlProjectionTest {
    /** Runs compute on a command transform that moves by (10, 20) and maps pixel ([x], [y]) with the result. */
    private fun project(x: Float, y: Float, flipY: Boolean): Pair<Float, Float> = Arena.ofConfined().use { arena ->
        val state = arena.allocate(8L + 64)
        // Ones at indices 0, 5, 10 and 15 form the identity; indices 12 and 13 hold the
        // column-major translation (10, 20).
        for (i in 0 until 4) state.set(JAVA_FLOAT, 8L + (i * 5) * 4, 1f)
        state.set(JAVA_FLOAT, 8L + 12 * 4, 10f)
        state.set(JAVA_FLOAT, 8L + 13 * 4, 20f)
        val out = arena.allocate(64)
        GlProjection.compute(state, 8L, 200, 100, flipY, out, FloatArray(16), FloatArray(16), FloatArray(16))
        val m = FloatArray(16) { out.get(JAVA_FLOAT, it * 4L) }
        (m[0] * x + m[4] * y + m[12]) to (m[1] * x + m[5] * y + m[13])
    }

    @Test
    fun `the command transform applies before the pixel-to-clip projection, flipped for render buffers`() {
        // Pixel (0, 0) moves to (10, 20), which maps to x = 10/200*2 - 1 = -0.9 and y = 1 -
        // 20/100*2 = 0.6; with flipY, y = 20/100*2 - 1 = -0.6.
        assertNear(-0.9f to 0.6f, project(0f, 0f, flipY = false))
        assertNear(1.1f to -1.4f, project(200f, 100f, flipY = false))
        assertNear(-0.9f to -0.6f, project(0f, 0f, flipY = true))
    }

    private fun assertNear(expected: Pair<Float, Float>, actual: Pair<Float, Float>) {
        assertTrue(abs(expected.first - actual.first) < 1e-5f && abs(expected.second - actual.second) < 1e-5f, "$expected != $actual")
    }
}
