/*
 * Installs a recording SurfaceFactory on Platform and checks that a CPU view creates, locks,
 * unlocks, resizes and destroys its surface through it, in that order. Pixels backs each surface
 * with memory from the global arena and writes every call into the shared calls list.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.platform.Platform
import gg.quavitia.ultralight.platform.SurfaceFactory
import gg.quavitia.ultralight.platform.UserSurface
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.JAVA_INT
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class SurfaceFactoryTest {
    private val calls = mutableListOf<String>()

    private inner class Pixels(override var width: Int, override var height: Int) : UserSurface {
        // Four bytes per pixel; resize replaces this segment with a new one sized for the new
        // dimensions.
        var memory: MemorySegment = Arena.global().allocate(width * height * 4L)
        override val rowBytes get() = width * 4
        override val size get() = memory.byteSize()
        override fun lockPixels() = memory.also { calls += "lock" }
        override fun unlockPixels() { calls += "unlock" }
        override fun resize(width: Int, height: Int) {
            calls += "resize $width $height"
            this.width = width
            this.height = height
            memory = Arena.global().allocate(width * height * 4L)
        }
        override fun close() { calls += "destroy" }
    }

    @Test
    fun `a CPU view paints into the surfaces of the platform surface factory`() {
        val made = mutableListOf<Pixels>()
        Platform.surfaceFactory = object : SurfaceFactory {
            override fun create(width: Int, height: Int) = Pixels(width, height).also { calls += "create $width $height"; made += it }
        }
        Renderer.create().use { renderer ->
            renderer.createView(8, 4).use { view ->
                val surface = view.getSurface()!!
                assertFalse(surface.userData.address() == 0L)
                renderer.render()
                // The view is 8 by 4, so pixel 31 is the last of 32; after rendering it reads as
                // all bits set, every channel byte at 0xFF.
                assertEquals(-1, made.single().memory.get(JAVA_INT, 31 * 4L))
                assertEquals(IntRect(0, 0, 8, 4), surface.dirtyBounds)
                view.resize(2, 2)
                // After resizing to 2 by 2 the surface reports the new size, and row bytes follow
                // the width: 2 times 4 is 8.
                assertEquals(listOf(2, 2, 8), listOf(surface.width, surface.height, surface.rowBytes))
            }
        }
        // Checked after the renderer closes, so that destroy, which comes when the view's surface
        // goes away, is in the list.
        assertEquals(listOf("create 8 4", "lock", "unlock", "resize 2 2", "destroy"), calls)
    }
}
