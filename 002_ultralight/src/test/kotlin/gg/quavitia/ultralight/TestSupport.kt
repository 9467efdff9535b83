/*
 * Small helpers the core test classes share: a logger that keeps the lines the native side writes,
 * and loading a page through a renderer update, which is when the native side runs a load.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.platform.LogLevel
import gg.quavitia.ultralight.platform.Logger
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps every message logged to it; install it with `Platform.logger = LogLines()`. */
class LogLines : Logger {
    val lines: MutableList<String> = CopyOnWriteArrayList()

    override fun logMessage(level: LogLevel, message: String) {
        lines += message
    }

    /** The last line that contains [text]; fails when there is none. */
    fun last(text: String): String = lines.last { text in it }
}

/** Loads [html] into this view and runs the renderer update that carries the load out. */
fun View.load(renderer: Renderer, html: String) {
    loadHtml(html)
    renderer.update()
}
