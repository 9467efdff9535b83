/*
 * Exercises the renderer's lifecycle and the options that flow from Config, sessions and
 * ViewConfig into the native renderer and its views. Each test builds its own renderer and, mostly
 * through use blocks, closes views before their renderer. Each test checks what the native side
 * reports back: log lines, surface geometry, paint flags and session properties.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.platform.Platform
import java.lang.foreign.ValueLayout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RendererTest {
    @Test
    fun `a renderer updates, renders, purges, logs its memory use and has no remote inspector`() {
        val log = LogLines().also { Platform.logger = it }
        val renderer = Renderer.create()
        renderer.createView(10, 10).use { view ->
            view.loadHtml("<title>t</title>")
            renderer.update()
            renderer.refreshDisplay()
            renderer.render()
            assertFalse(view.getNeedsPaint())
            renderer.purgeMemory()
            renderer.logMemoryUsage()
            // The single view open in this block is expected to be counted as live when memory use
            // is logged.
            assertTrue(log.last("Memory usage").startsWith("Memory usage: 1 live views"), log.lines.toString())
            assertFalse(renderer.startRemoteInspectorServer("127.0.0.1", 9222))
        }
        renderer.close()
        // Once closed, the renderer refuses further calls with IllegalStateException.
        assertFailsWith<IllegalStateException> { renderer.update() }
    }

    @Test
    fun `config options reach the native renderer`() {
        val config = Config().apply {
            cachePath = "/tmp/ul-cache"
            bitmapAlignment = 64
            forceRepaint = true
        }
        Renderer.create(config).use { renderer ->
            assertEquals("/tmp/ul-cache/named", renderer.createSession("named").use { it.diskPath })
            renderer.createView(20, 10).use { view ->
                assertEquals(128, view.getSurface()!!.rowBytes)
                renderer.render()
                renderer.refreshDisplay(0)
                // With forceRepaint on, the view still needs painting right after a render and a
                // display refresh.
                assertTrue(view.getNeedsPaint())
            }
        }
    }

    @Test
    fun `the default session and a named one keep their name, persistence, id and disk path`() {
        Renderer.create().use { renderer ->
            val default = renderer.defaultSession
            assertEquals("default", default.name)
            assertTrue(default.isPersistent)
            renderer.createSession("private", isPersistent = false).use { session ->
                assertEquals("private", session.name)
                assertFalse(session.isPersistent)
                assertNotEquals(default.id, session.id)
                assertTrue(session.diskPath.endsWith("private"), session.diskPath)
                renderer.createView(10, 10, session = session).close()
            }
            // Closing the handle obtained from defaultSession does not stop the renderer from
            // handing out a default session again.
            default.close()
            assertEquals("default", renderer.defaultSession.name)
        }
    }

    @Test
    fun `view config options are applied to the view`() {
        Renderer.create().use { renderer ->
            val config = ViewConfig {
                isTransparent = true
                displayId = 2
                initialDeviceScale = 1.5
                initialFocus = false
                enableJavaScript = false
            }
            renderer.createView(4, 4, config).use { view ->
                assertTrue(view.isTransparent())
                assertFalse(view.isAccelerated())
                assertEquals(2, view.getDisplayId())
                assertEquals(1.5, view.getDeviceScale())
                assertFalse(view.hasFocus)
                var logged = false
                view.onAddConsoleMessage = { logged = true }
                // JavaScript is disabled, so the console call never runs and the listener stays
                // unfired.
                view.load(renderer, "<script>console.log('ran')</script>")
                assertFalse(logged)
                renderer.render()
                // The transparent view is expected to leave its first pixel all zero after
                // rendering.
                assertEquals(0, view.getSurface()!!.withPixels { it.get(ValueLayout.JAVA_INT, 0L) })
            }
            renderer.createView(4, 4, ViewConfig { isAccelerated = true }).use { view ->
                assertTrue(view.isAccelerated())
                // An accelerated view has no CPU surface, so getSurface gives null.
                assertNull(view.getSurface())
            }
        }
    }
}
