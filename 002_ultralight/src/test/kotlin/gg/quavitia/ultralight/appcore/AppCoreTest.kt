/*
 * Checks the AppCore defaults: the default logger writes a log file, and the platform font loader
 * is asked for its fallback font on a view's first render, which the log then records.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.Renderer
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains

class AppCoreTest {
    @Test
    fun `the default logger writes the log file`() {
        val log = Files.createTempDirectory("appcore-log").resolve("ul.log")
        AppCore.enableDefaultLogger(log.toString())
        // Creating a renderer is enough for the logger to write a line.
        Renderer.create().close()
        assertContains(log.readText(), "Renderer created")
    }

    @Test
    fun `the platform font loader is asked for the fallback font on first paint`() {
        val log = Files.createTempDirectory("appcore-fonts").resolve("ul.log")
        AppCore.enableDefaultLogger(log.toString())
        AppCore.enablePlatformFontLoader()
        Renderer.create().use { renderer ->
            renderer.createView(16, 16).use { renderer.render() }
        }
        assertContains(log.readText(), "fallback font \"Arial\"")
    }
}
