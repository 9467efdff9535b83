/*
 * Runs the example program's main on a temporary page and checks what it prints: a version line,
 * an OpenGL line with the display scale, then the page's console messages, or a load failure once
 * the file is gone.
 */
package gg.quavitia.ultralight.sdl.example

import gg.quavitia.ultralight.sdl.pushEvent
import gg.quavitia.ultralight.sdl.sdk
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.lwjgl.sdl.SDLEvents

class SdlExampleTest {
    /**
     * Runs the example on [url] and returns what it printed. A quit event is pushed once it has printed
     * the OpenGL line, so its loop ends after the first frame, which loads the page.
     */
    private fun runExample(url: String): List<String> {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) {
                printed.write(b)
                // After two full lines, lines() gives three entries, the last empty, so the quit
                // is pushed just as the OpenGL line ends.
                if (b == '\n'.code && printed.toString().lines().let { it.size == 3 && it[1].startsWith("OpenGL") }) {
                    pushEvent(SDLEvents.SDL_EVENT_QUIT)
                }
            }
        }, true))
        try {
            main(arrayOf("--sdk", sdk, "--assets", sdk, url))
        } finally {
            System.setOut(stdout)
        }
        // Output ends with a newline, so the last element is empty and dropped.
        return printed.toString().lines().dropLast(1)
    }

    @Test
    fun `the example prints its versions and the page's console messages, or the page it cannot load`() {
        val page = Files.createTempFile("page", ".html")
        Files.writeString(page, "<title>Page</title><script>console.log('hello');</script>")
        val url = page.toUri().toString()
        val lines = runExample(url)
        assertTrue(lines[0].matches(Regex("Ultralight 1\\.4\\.\\d+, SDL 3\\.\\d+\\.\\d+")), lines[0])
        assertTrue(lines[1].matches(Regex("OpenGL \\d\\.\\d.*, display scale \\d.*")), lines[1])
        // Cutting after the last colon of the source position leaves the url.
        assertEquals("[LOG] hello ($url", lines[2].substringBeforeLast(':'))

        Files.delete(page)
        assertEquals(listOf("Failed to load $url"), runExample(url).drop(2).map { it.substringBefore(": ") })
    }
}
