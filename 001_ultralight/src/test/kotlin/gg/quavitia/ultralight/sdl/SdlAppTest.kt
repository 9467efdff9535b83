/*
 * Drives a real SdlApp in a 400 by 300 window, made by testApp and closed after each test. The
 * tests cover the GPU driver and clipboard the app installs in Platform, drawing a frame, the run
 * loop and its exit on quit or close events, the two event handler hooks, and the close path.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.platform.Platform
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.lwjgl.opengl.GL11
import org.lwjgl.sdl.SDLEvents
import org.lwjgl.sdl.SDLInit
import org.lwjgl.sdl.SDLKeycode
import org.lwjgl.sdl.SDLVersion

class SdlAppTest {
    private val app = testApp()

    @AfterTest
    fun close() = app.close()

    /** The window's RGB at ([x], [y]) from the top-left; Mesa's software GL keeps the back buffer across a swap. */
    private fun pixel(x: Int, y: Int): Int {
        val rgba = IntArray(1)
        GL11.glReadBuffer(GL11.GL_BACK)
        // GL reads rows from the bottom, so row height - 1 - y is pixel y counted from the top.
        GL11.glReadPixels(x, app.window.pixelSize.height - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba)
        // On a little-endian host the RGBA bytes load as 0xAABBGGRR; reverseBytes gives 0xRRGGBBAA
        // and the shift leaves 0xRRGGBB.
        return Integer.reverseBytes(rgba[0]) ushr 8
    }

    @Test
    fun `the app installs its platform parts, and a frame draws the overlay over the clear colour`() {
        assertSame(app.driver, Platform.gpuDriver)
        assertIs<SdlClipboard>(Platform.clipboard)
        val log = ViewLog()
        app.clearColor = SdlColor(1f, 0f, 0f)
        app.createOverlay(100, 50, x = 20, y = 10)
        assertTrue(app.renderFrame())
        // The first paint asks the font loader, here AppCore's, for its fallback font.
        assertTrue(log.take().single().matches(Regex("\\d+ fallback font \"Arial\" .*")))
        // The overlay covers x 20..119 and y 10..59, so (21, 11) and (118, 58) show the page's
        // white, while (19, 30) and (60, 61) lie just outside and keep the red clear colour.
        assertEquals(listOf(0xFFFFFF, 0xFFFFFF, 0xFF0000, 0xFF0000), listOf(pixel(21, 11), pixel(118, 58), pixel(19, 30), pixel(60, 61)))
    }

    @Test
    fun `run hands each frame to onFrame and ends on a quit event or a window close request`() {
        val frames = ArrayList<SdlFrame>()
        app.run { frame ->
            frames += frame
            if (frame.index == 1L) pushEvent(SDLEvents.SDL_EVENT_QUIT)
        }
        // The quit pushed in frame 1 is handled before a frame 2 can start; frame 0 has no earlier
        // frame, hence its delta of 0.
        assertEquals(listOf(0L, 1L), frames.map { it.index })
        assertEquals(0.0, frames[0].deltaSeconds)
        assertTrue(frames[1].deltaSeconds > 0)
        assertFalse(app.isRunning)

        app.isRunning = true
        app.run { pushEvent(SDLEvents.SDL_EVENT_WINDOW_CLOSE_REQUESTED) { window().windowID(app.window.id) } }
        assertFalse(app.isRunning)
    }

    @Test
    fun `eventHandler can consume any event, and input no overlay takes goes to unhandledEventHandler`() {
        val unhandled = ArrayList<Int>()
        // Returning true consumes the quit, so the app keeps running; with no overlay, the key
        // press falls through to unhandledEventHandler.
        app.eventHandler = { it.type() == SDLEvents.SDL_EVENT_QUIT }
        app.unhandledEventHandler = { if (it.type() == SDLEvents.SDL_EVENT_KEY_DOWN) unhandled += it.key().key() }
        pushEvent(SDLEvents.SDL_EVENT_QUIT)
        pushEvent(SDLEvents.SDL_EVENT_KEY_DOWN) { key().windowID(app.window.id).key(SDLKeycode.SDLK_A).down(true) }
        app.pollEvents()
        assertTrue(app.isRunning)
        assertEquals(listOf(SDLKeycode.SDLK_A), unhandled)
    }

    @Test
    fun `close releases the overlays and SDL once, after which the app refuses work`() {
        val overlay = app.createOverlay(fillWindow = true)
        // The app holds its own acquisition, so one more acquire and release pair leaves SDL
        // initialized.
        SdlLibrary.acquire()
        SdlLibrary.release()
        assertTrue(SdlLibrary.isInitialized)
        app.close()
        app.close()
        assertTrue(overlay.isClosed && app.overlays.isEmpty())
        assertFalse(SdlLibrary.isInitialized)
        assertEquals(0, SDLInit.SDL_WasInit(SDLInit.SDL_INIT_VIDEO))
        // Once the app's hold is gone, a further release throws.
        assertFailsWith<IllegalStateException> { SdlLibrary.release() }
        assertFailsWith<IllegalStateException> { app.updateFrame() }
        assertEquals(SdlVersion(SDLVersion.SDL_MAJOR_VERSION, SDLVersion.SDL_MINOR_VERSION, SDLVersion.SDL_MICRO_VERSION), SdlLibrary.version)

        // A missing ICU data file fails the constructor, names the expected path and leaves SDL
        // released.
        val failure = assertFailsWith<IllegalStateException> { SdlApp(SdlAppOptions(assetsPath = "/nonexistent")) }
        assertTrue("/nonexistent/resources/icudt67l.dat" in failure.message!!)
        assertFalse(SdlLibrary.isInitialized)
    }
}
