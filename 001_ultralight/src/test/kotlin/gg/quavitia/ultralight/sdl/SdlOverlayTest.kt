/*
 * Drives overlays in a real SdlApp window: making a view at the window size and display scale or
 * adopting a given accelerated one, hit testing through the router as overlays move, resize, hide
 * and show, focus moving between overlays, fill-window overlays following a window resize, and the
 * window title tracking the page title.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.ViewConfig
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.lwjgl.sdl.SDLHints
import org.lwjgl.sdl.SDLVideo

class SdlOverlayTest {
    private val app = run {
        // X11 reports this as the display's content scale, so views start at device scale 1.5.
        SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_X11_SCALING_FACTOR, "1.5")
        // The hint is set before testApp makes the window, so the scale applies from creation.
        testApp()
    }

    @AfterTest
    fun close() = app.close()

    @Test
    fun `createOverlay makes a focused accelerated view at the window size and display scale, or shows a given view`() {
        val overlay = app.createOverlay(fillWindow = true, focus = true)
        val view = overlay.view
        assertTrue(view.isAccelerated() && view.hasFocus && overlay.hasFocus)
        assertEquals(app.window.pixelSize, SdlSize(view.getWidth(), view.getHeight()))
        assertEquals(1.5, view.getDeviceScale())

        val given = app.renderer.createView(50, 40, ViewConfig().apply { isAccelerated = true })
        // A given view is resized to the window when fillWindow is set; a view without
        // acceleration is refused with IllegalArgumentException.
        assertSame(given, app.createOverlay(given, fillWindow = true).view)
        assertEquals(app.window.pixelSize, SdlSize(given.getWidth(), given.getHeight()))
        app.renderer.createView(50, 40, ViewConfig()).use { cpu ->
            assertFailsWith<IllegalArgumentException> { app.createOverlay(cpu) }
        }
    }

    @Test
    fun `overlays move, resize, hide and show, and focus moves between them`() {
        val a = app.createOverlay(100, 100, focus = true)
        val b = app.createOverlay(100, 100, x = 50)
        // b, added later, lies above a where they overlap, so (60, 10) hits b.
        assertSame(b, app.router.hitTest(60, 10))
        b.moveTo(200, 150)
        b.resize(40, 20)
        // b now covers x 200..239 and y 150..169, so (239, 169) is its last pixel and (240, 170)
        // is outside, while (60, 10) falls back to a.
        assertSame(a, app.router.hitTest(60, 10))
        assertSame(b, app.router.hitTest(239, 169))
        assertNull(app.router.hitTest(240, 170))
        assertEquals(40, b.view.getWidth())

        b.focus()
        assertTrue(b.view.hasFocus && b.hasFocus)
        assertFalse(a.view.hasFocus || a.hasFocus)
        // Hiding drops focus from the overlay and its view and removes it from hit testing until
        // show.
        b.hide()
        assertFalse(b.hasFocus || b.view.hasFocus)
        assertNull(app.router.hitTest(210, 160))
        b.show()
        assertSame(b, app.router.hitTest(210, 160))
    }

    @Test
    fun `fill-window overlays follow a window resize`() {
        val fill = app.createOverlay(fillWindow = true)
        val fixed = app.createOverlay(100, 100)
        SDLVideo.SDL_SetWindowSize(app.window.handle, 320, 200)
        SDLVideo.SDL_SyncWindow(app.window.handle)
        // The resize is seen only once pollEvents handles the window's event; the fixed overlay
        // keeps its width of 100.
        app.pollEvents()
        assertEquals(SdlSize(320, 200), app.window.pixelSize)
        assertEquals(listOf(320, 200, 320, 200), listOf(fill.width, fill.height, fill.view.getWidth(), fill.view.getHeight()))
        assertEquals(100, fixed.view.getWidth())
    }

    @Test
    fun `updatesWindowTitle keeps the window title in step with the page title`() {
        val overlay = app.createOverlay(fillWindow = true)
        overlay.updatesWindowTitle = true
        overlay.view.loadHtml("<title>First page</title>")
        // The title is copied during updateFrame; with the flag off, the window keeps the first
        // title.
        app.updateFrame()
        assertEquals("First page", app.window.title)
        overlay.updatesWindowTitle = false
        overlay.view.loadHtml("<title>Second page</title>")
        app.updateFrame()
        assertEquals("First page", app.window.title)
    }
}
