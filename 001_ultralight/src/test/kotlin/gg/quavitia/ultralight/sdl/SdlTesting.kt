/*
 * Helpers for the display tests (run under Xvfb): an SdlApp in a small window on the stand-in SDK,
 * SDL events pushed into SDL's own queue so they arrive through SDL_PollEvent, and the stand-in's
 * log lines that tell what each view received.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.platform.Logger
import gg.quavitia.ultralight.platform.Platform
import kotlin.test.assertTrue
import org.lwjgl.sdl.SDLError
import org.lwjgl.sdl.SDLEvents
import org.lwjgl.sdl.SDL_Event

/** The stand-in SDK directory the tests load; it also holds `resources/icudt67l.dat`. */
internal val sdk: String = System.getProperty("ultralight.library.path")

internal fun testApp(options: SdlAppOptions = SdlAppOptions()): SdlApp =
    SdlApp(options.copy(window = SdlWindowOptions(width = 400, height = 300), assetsPath = sdk))

/** Pushes one event of [type] into SDL's queue after [fill] has set its fields. */
internal fun pushEvent(type: Int, fill: SDL_Event.() -> Unit = {}) {
    SDL_Event.calloc().use { event ->
        event.type(type).fill()
        assertTrue(SDLEvents.SDL_PushEvent(event), SDLError.SDL_GetError())
    }
}

/** The stand-in's `View <id>[:] …` log lines, with the id replaced by the name given in [name]. */
internal class ViewLog {
    private val lines = ArrayList<String>()
    private val names = HashMap<String, String>()

    init {
        Platform.logger = Logger { _, message ->
            val match = Regex("View (\\d+):? (.*)").matchEntire(message)
            if (match != null) lines += "${names[match.groupValues[1]] ?: match.groupValues[1]} ${match.groupValues[2]}"
        }
    }

    /** Names the view that logged the last line. */
    fun name(name: String) {
        names[lines.removeLast().substringBefore(' ')] = name
    }

    /** The lines logged since the last call. */
    fun take(): List<String> = lines.toList().also { lines.clear() }
}
