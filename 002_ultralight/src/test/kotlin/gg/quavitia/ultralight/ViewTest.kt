/*
 * Drives views through loading, history, scripting, geometry and closing, then checks what the
 * listeners and getters report. loadHtml and loadUrl only queue a load, and renderer.update
 * carries it out. Each test therefore follows a load with an update before reading titles, URLs or
 * listener records. The renderer is shared by the test class and closed after each test, once the
 * test's own views are closed.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.appcore.AppCore
import gg.quavitia.ultralight.input.MouseEvent
import gg.quavitia.ultralight.input.MouseEventType
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ViewTest {
    private val renderer = Renderer.create()

    @AfterTest
    fun close() = renderer.close()

    @Test
    fun `loading HTML fires the load listeners in order and sets url, title and the loading flag`() {
        renderer.createView(100, 80).use { view ->
            val events = mutableListOf<String>()
            view.onBeginLoading = { events += "begin ${it.url} ${it.isMainFrame}" }
            view.onChangeUrl = { events += "url $it" }
            view.onWindowObjectReady = { events += "window ${it.url}" }
            view.onAddConsoleMessage = { events += "console ${it.source} ${it.level} ${it.message} ${it.lineNumber}" }
            view.onChangeTitle = { events += "title $it" }
            view.onDomReady = { events += "dom" }
            view.onFinishLoading = { events += "finish ${view.isLoading()}" }
            view.onUpdateHistory = { events += "history" }
            view.loadHtml("<title>Hi</title><script>console.warn('w', 1)</script>\n<script>\nnope()</script>")
            // The load is only queued here, so the view reports loading until the update below
            // carries it out.
            assertTrue(view.isLoading())
            renderer.update()
            assertFalse(view.isLoading())
            // All these listeners fire within one update in this order, and the finish listener
            // already sees isLoading as false.
            assertEquals(
                listOf(
                    "begin about:blank true", "url about:blank", "window about:blank",
                    "console CONSOLE_API WARNING w 1 0", "console JS ERROR ReferenceError: Can't find variable: nope 3",
                    "title Hi", "dom", "finish false", "history",
                ),
                events,
            )
            assertEquals("Hi", view.getTitle())
            assertEquals("about:blank", view.getUrl())
        }
    }

    @Test
    fun `a file URL loads through the AppCore file system and a missing one fails loading`() {
        val page = Files.createTempFile("page", ".html").apply { writeText("<title>From file</title>") }
        AppCore.enablePlatformFileSystem(page.parent.toString())
        renderer.createView(10, 10).use { view ->
            val failures = mutableListOf<FrameLoadFailure>()
            view.onFailLoading = { failures += it }
            // file:/// paths are served from the file system's base directory.
            view.loadUrl("file:///${page.fileName}")
            renderer.update()
            assertEquals("From file", view.getTitle())
            assertEquals("file:///${page.fileName}", view.getUrl())
            view.loadUrl("file:///no/such/page.html")
            renderer.update()
            // Only the missing page may have failed; the first load must not have added a failure.
            val failure = failures.single()
            assertEquals("file:///no/such/page.html", failure.url)
            // The failing load is expected to report domain "file" and code 2.
            assertEquals("file" to 2, failure.errorDomain to failure.errorCode)
            assertTrue(failure.isMainFrame && "/no/such/page.html" in failure.description, failure.description)
        }
    }

    @Test
    fun `window open, the local inspector and a mouse move reach their listeners`() {
        renderer.createView(100, 80).use { view ->
            val children = mutableListOf<View>()
            val requests = mutableListOf<Any>()
            // Hands the native side a fresh 50 by 50 view for the window opened by script, and
            // keeps it so the test can close it.
            view.onCreateChildView = { request ->
                requests += request
                renderer.createView(50, 50).also { children += it }
            }
            // Returning null declines to open an inspector view, but the request is still
            // recorded.
            view.onCreateInspectorView = { request -> requests += request; null }
            view.onChangeCursor = { requests += it }
            view.load(renderer, "<script>open('about:blank')</script>")
            view.createLocalInspectorView()
            view.fireMouseEvent(MouseEvent(MouseEventType.MOUSE_MOVED, 5, 5))
            // Requests are recorded in the order their triggers ran: the script's open, the
            // inspector call, then the cursor change from the mouse move.
            assertEquals(
                listOf(
                    ChildViewRequest("about:blank", "about:blank", false, IntRect.EMPTY),
                    InspectorViewRequest(true, "about:blank"),
                    Cursor.POINTER,
                ),
                requests,
            )
            val child = children.single()
            // The child view's own load runs on this later update, after which it reports
            // about:blank.
            renderer.update()
            assertEquals("about:blank", child.getUrl())
            child.close()
        }
    }

    @Test
    fun `history moves back, forward and by offset, reload repeats and stop drops a pending load`() {
        renderer.createView(10, 10).use { view ->
            for (title in listOf("one", "two", "three")) view.load(renderer, "<title>$title</title>")
            assertTrue(view.canGoBack)
            assertFalse(view.canGoForward)
            view.goBack()
            renderer.update()
            assertEquals("two", view.getTitle())
            assertTrue(view.canGoForward)
            // From two, an offset of -1 goes back to one, the first entry, so going back is no
            // longer possible.
            view.goToHistoryOffset(-1)
            renderer.update()
            assertEquals("one", view.getTitle())
            assertFalse(view.canGoBack)
            view.goForward()
            renderer.update()
            assertEquals("two", view.getTitle())
            var loads = 0
            view.onFinishLoading = { loads++ }
            view.reload()
            renderer.update()
            view.loadHtml("<title>never</title>")
            // Stop before the update drops the queued load, so only the reload finishes and the
            // title stays two.
            view.stop()
            renderer.update()
            assertEquals(1, loads)
            assertEquals("two", view.getTitle())
        }
    }

    @Test
    fun `evaluateScript returns the result or a ScriptException through getOrThrow`() {
        renderer.createView(10, 10).use { view ->
            assertEquals("3", view.evaluateScript("1 + 2").getOrThrow())
            val failed = view.evaluateScript("throw new Error('bad')")
            assertFalse(failed.isSuccess)
            // A thrown script error comes back as a failed result whose getOrThrow raises
            // ScriptException carrying the error's text.
            assertEquals("Error: bad", assertFailsWith<ScriptException> { failed.getOrThrow() }.message)
        }
    }

    @Test
    fun `size, scale, display id, paint flag and focus follow their setters`() {
        renderer.createView(30, 20).use { view ->
            view.resize(40, 25)
            view.setDeviceScale(2.0)
            view.setDisplayId(3)
            assertEquals(listOf(40, 25, 3), listOf(view.getWidth(), view.getHeight(), view.getDisplayId()))
            assertEquals(2.0, view.getDeviceScale())
            // The resize and scale change leave the view needing paint until the next render.
            assertTrue(view.getNeedsPaint())
            renderer.render()
            assertFalse(view.getNeedsPaint())
            view.setNeedsPaint(true)
            assertTrue(view.getNeedsPaint())
            view.unfocus()
            assertFalse(view.hasFocus || view.hasInputFocus)
            view.focus()
            assertTrue(view.hasFocus && view.hasInputFocus)
        }
    }

    @Test
    fun `a closed view refuses calls and closing again does nothing`() {
        val view = renderer.createView(10, 10)
        view.close()
        // A second close does nothing; afterwards getters and listener setters alike throw
        // IllegalStateException.
        view.close()
        assertTrue(view.isClosed)
        assertFailsWith<IllegalStateException> { view.getUrl() }
        assertFailsWith<IllegalStateException> { view.onChangeTitle = {} }
    }
}
