package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.Renderer
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class AppCoreTest {
    @Test
    fun `the platform file system serves file pages from its base directory`() {
        val dir = Files.createTempDirectory("appcore-fs")
        dir.resolve("page.html").writeText("<title>From disk</title>")
        AppCore.enablePlatformFileSystem(dir.toString())
        Renderer.create().use { renderer ->
            renderer.createView(64, 64).use { view ->
                val failures = mutableListOf<String>()
                view.onFailLoading = { failures += it.url }
                view.loadUrl("file:///page.html")
                renderer.update()
                assertEquals("From disk", view.getTitle())

                view.loadUrl("file:///missing.html")
                renderer.update()
                assertEquals(listOf("file:///missing.html"), failures)
            }
        }
    }

    @Test
    fun `the default logger writes the log file`() {
        val log = Files.createTempDirectory("appcore-log").resolve("ul.log")
        AppCore.enableDefaultLogger(log.toString())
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
