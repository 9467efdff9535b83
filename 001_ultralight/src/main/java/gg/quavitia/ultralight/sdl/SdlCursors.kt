/*
 * Sets SDL's cursor to match a CSS cursor, creating each system cursor once and caching its handle
 * by id; close restores the default visible cursor, then destroys the cached handles.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.Cursor
import org.lwjgl.sdl.SDLMouse

/** SDL system cursors for the CSS cursor Ultralight reports. */
class SdlCursors : AutoCloseable {
    private val created = HashMap<Int, Long>()

    var current: Cursor? = null
        private set

    fun apply(cursor: Cursor) {
        // Skips SDL calls when the same cursor is reported again.
        if (cursor == current) return
        val id = SdlCursorMap.systemCursor(cursor)
        if (id == null) {
            SDLMouse.SDL_HideCursor()
        } else {
            val handle = created.getOrPut(id) { SDLMouse.SDL_CreateSystemCursor(id) }
            // A zero handle means creation failed and stays cached, so the default cursor is used
            // instead.
            SDLMouse.SDL_SetCursor(if (handle != 0L) handle else SDLMouse.SDL_GetDefaultCursor())
            SDLMouse.SDL_ShowCursor()
        }
        current = cursor
    }

    override fun close() {
        if (created.isEmpty() && current == null) return
        SDLMouse.SDL_SetCursor(SDLMouse.SDL_GetDefaultCursor())
        SDLMouse.SDL_ShowCursor()
        created.values.forEach { if (it != 0L) SDLMouse.SDL_DestroyCursor(it) }
        created.clear()
        current = null
    }
}
