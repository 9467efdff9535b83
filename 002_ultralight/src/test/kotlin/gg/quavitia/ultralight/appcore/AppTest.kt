/*
 * Tests the App run loop, its error reporting, settings, windows and overlays, each inside an App
 * created for the test. The loop calls onUpdate once per pass and stops after the pass in which
 * quit is called. Errors thrown from onUpdate or onClose go to Ultralight.uncaughtExceptionHandler
 * instead of ending the loop. Loads in an overlay's view finish only while the loop runs, so
 * runUntilLoaded drives the loop until onFinishLoading fires.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.Cursor
import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.View
import gg.quavitia.ultralight.platform.Platform
import java.lang.foreign.MemorySegment
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class AppTest {
    /** Runs [app] until [view] has finished loading (at most 100 passes). */
    private fun runUntilLoaded(app: App, view: View) {
        var passes = 0
        // A finished load quits the loop; if the page never finishes, pass 101 calls quit and the
        // assertion below fails.
        view.onFinishLoading = { app.quit() }
        app.onUpdate = { if (++passes > 100) app.quit() }
        app.run()
        assertTrue(passes <= 100, "the page never finished loading")
    }

    @Test
    fun `run calls onUpdate each pass until quit is called from inside it`() {
        App.create().use { app ->
            var passes = 0
            app.onUpdate = {
                assertTrue(app.isRunning)
                if (++passes == 3) app.quit()
            }
            // isRunning is false before run and after it returns, and true inside each onUpdate.
            assertFalse(app.isRunning)
            app.run()
            assertEquals(3, passes)
            assertFalse(app.isRunning)
        }
    }

    @Test
    fun `a throwing onUpdate is reported and the loop goes on`() {
        val reported = mutableListOf<Throwable>()
        Ultralight.uncaughtExceptionHandler = { reported += it }
        App.create().use { app ->
            var passes = 0
            app.onUpdate = {
                if (++passes == 2) app.quit()
                error("pass $passes")
            }
            app.run()
            assertEquals(listOf("pass 1", "pass 2"), reported.map { it.message })
        }
    }

    @Test
    fun `settings reach the native app`() {
        val lines = mutableListOf<String>()
        Platform.logger = Logger@{ _, message -> lines += message }
        val settings = Settings {
            developerName = "Dev"
            // The non-ASCII app name must reach the native side and come back unchanged in the
            // log.
            appName = "Äpp"
            fileSystemPath = "assets/"
            loadShadersFromFileSystem = true
            forceCpuRenderer = true
        }
        App.create(settings).close()
        assertTrue(
            lines.any {
                "developer \"Dev\", app \"Äpp\", file system path \"assets/\", " +
                    "shaders from file system yes, CPU renderer forced yes" in it
            },
            lines.toString(),
        )
    }

    @Test
    fun `a window has a size in screen units and pixels, a position and a visibility`() {
        App.create().use { app ->
            val monitor = app.mainMonitor
            val scale = monitor.scale
            Window.create(monitor, 400, 300).use { window ->
                assertEquals(400, window.getScreenWidth())
                assertEquals(300, window.getScreenHeight())
                // Pixel sizes are screen units times the monitor scale, rounded; at scale 1.5, 400
                // by 300 would give 600 by 450.
                assertEquals((400 * scale).roundToInt(), window.getWidth())
                assertEquals((300 * scale).roundToInt(), window.getHeight())
                assertEquals(scale, window.getScale())
                assertEquals((7 * scale).roundToInt(), window.screenToPixels(7))
                // Converting 7 screen units to pixels and back gives 7 again.
                assertEquals(7, window.pixelsToScreen(window.screenToPixels(7)))
                assertFalse(window.isFullscreen())
                assertEquals(MemorySegment.NULL, window.getPlatformHandle())

                window.moveTo(10, -20)
                assertEquals(10 to -20, window.getPositionX() to window.getPositionY())
                window.moveToCenter()
                // Centering works in screen units: the monitor's pixel size divided by the scale
                // and rounded, minus the window size, halved with integer division; a 1920 pixel
                // wide monitor at scale 1.5 gives (1280 - 400) / 2 = 440.
                assertEquals(
                    ((monitor.width / scale).roundToInt() - 400) / 2 to ((monitor.height / scale).roundToInt() - 300) / 2,
                    window.getPositionX() to window.getPositionY(),
                )

                window.setTitle("Tïtle ✓")
                window.setCursor(Cursor.HAND)
                assertTrue(window.isVisible)
                window.hide()
                assertFalse(window.isVisible)
                window.show()
                assertTrue(window.isVisible)
            }
            // A fullscreen window takes the monitor's pixel size instead of the 10 by 10 asked
            // for, and HIDDEN keeps it invisible.
            Window.create(monitor, 10, 10, fullscreen = true, flags = setOf(WindowFlag.BORDERLESS, WindowFlag.HIDDEN)).use {
                assertTrue(it.isFullscreen())
                assertEquals(monitor.width to monitor.height, it.getWidth() to it.getHeight())
                assertFalse(it.isVisible)
            }
        }
    }

    @Test
    fun `closeWindow fires onClose, which may close the window, and no resize fires`() {
        App.create().use { app ->
            val window = Window.create(app.mainMonitor, 200, 100)
            var closes = 0
            val resizes = mutableListOf<Pair<Int, Int>>()
            window.onResize = { w, h -> resizes += w to h }
            window.onClose = { closes++ }
            window.moveTo(5, 5)
            // With an onClose that does not close the window, closeWindow fires it once and only
            // hides the window.
            window.closeWindow()
            assertEquals(1, closes)
            assertFalse(window.isVisible)

            window.onClose = { closes++; window.close() }
            window.closeWindow()
            assertEquals(2, closes)
            // Closing the window from inside onClose is allowed and leaves it closed.
            assertTrue(window.isClosed)
            // Neither moving nor closing the window fires onResize.
            assertEquals(emptyList(), resizes)
        }
    }

    @Test
    fun `a throwing onClose is reported`() {
        val reported = mutableListOf<Throwable>()
        Ultralight.uncaughtExceptionHandler = { reported += it }
        App.create().use { app ->
            Window.create(app.mainMonitor, 200, 100).use { window ->
                window.onClose = { error("refused") }
                // The handler's exception is reported with its message and does not escape
                // closeWindow.
                window.closeWindow()
                assertEquals(listOf("refused"), reported.map { it.message })
            }
        }
    }

    @Test
    fun `an overlay's own view loads HTML and runs script while the app runs`() {
        App.create().use { app ->
            Window.create(app.mainMonitor, 400, 300).use { window ->
                Overlay.create(window, 200, 100, 5, 6).use { overlay ->
                    val view = overlay.view
                    view.loadHtml("<title>Hi</title><script>var answer = 6 * 7</script>")
                    runUntilLoaded(app, view)
                    assertEquals("Hi", view.getTitle())
                    // The page's global variable is read back as the string "42" through value.
                    assertEquals("42", view.evaluateScript("answer").value)

                    assertEquals(listOf(200, 100, 5, 6), listOf(overlay.width, overlay.height, overlay.x, overlay.y))
                    overlay.moveTo(-1, 2)
                    overlay.resize(50, 40)
                    assertEquals(listOf(50, 40, -1, 2), listOf(overlay.width, overlay.height, overlay.x, overlay.y))
                    // Resizing the overlay resizes its view too.
                    assertEquals(50 to 40, view.getWidth() to view.getHeight())

                    assertFalse(overlay.isHidden)
                    overlay.hide()
                    assertTrue(overlay.isHidden)
                    overlay.show()
                    assertFalse(overlay.isHidden)
                    overlay.unfocus()
                    assertFalse(overlay.hasFocus || view.hasFocus)
                    overlay.focus()
                    // Focus follows the overlay: unfocusing or focusing it does the same to its
                    // view.
                    assertTrue(overlay.hasFocus && view.hasFocus)
                    // overlay.view gives back the same instance each time.
                    assertSame(view, overlay.view)
                }
            }
        }
    }

    @Test
    fun `an overlay takes a given view, which stays the caller's after the overlay closes`() {
        App.create().use { app ->
            Window.create(app.mainMonitor, 400, 300).use { window ->
                app.renderer.createView(120, 80).use { view ->
                    val overlay = Overlay.create(window, view, 3, 4)
                    assertEquals(listOf(120, 80, 3, 4), listOf(overlay.width, overlay.height, overlay.x, overlay.y))
                    val wrapper = overlay.view
                    // The overlay's view compares equal to the caller's view but is a separate
                    // handle, and the overlay closes that handle along with itself.
                    assertEquals(view, wrapper)
                    view.loadHtml("<script>var seen = 'yes'</script>")
                    runUntilLoaded(app, view)
                    assertEquals("yes", view.evaluateScript("seen").value)

                    overlay.close()
                    assertTrue(wrapper.isClosed)
                    // The caller's own view still loads and updates after the overlay is closed.
                    view.loadHtml("<title>Still mine</title>")
                    app.renderer.update()
                    assertEquals("Still mine", view.getTitle())
                }
            }
        }
    }
}
