/*
 * Checks that the bundled shader source loads each of the four stages the driver builds, each
 * starting with a version 150 line, and that an unknown name throws OpenGlException.
 */
package gg.quavitia.ultralight.opengl

import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GlShadersTest {
    @Test
    fun `the bundled source holds every stage the driver builds, for a 3_2 core context`() {
        for (name in listOf("quad.vert.glsl", "fill.frag.glsl", "path.vert.glsl", "fill_path.frag.glsl")) {
            assertTrue(GlShaders.bundled.load(name).startsWith("#version 150\n"), name)
        }
        assertFailsWith<OpenGlException> { GlShaders.bundled.load("missing.glsl") }
    }
}
