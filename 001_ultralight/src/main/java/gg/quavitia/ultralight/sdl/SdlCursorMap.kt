/*
 * Maps each CSS cursor to one of SDL's system cursor ids, folding cursors SDL has no shape for
 * onto the nearest one; SdlCursors creates and shows the cursor for the returned id. The `when`
 * has no else branch, so it must cover every Cursor constant to compile.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.Cursor
import org.lwjgl.sdl.SDLMouse.*

object SdlCursorMap {
    /** SDL system cursor id for a CSS cursor, or `null` for "hide the cursor". */
    fun systemCursor(cursor: Cursor): Int? = when (cursor) {
        // NONE is the only case that yields null, which SdlCursors.apply turns into hiding the
        // cursor.
        Cursor.NONE -> null
        // Help, context menu, copy and zoom cursors have no dedicated shape here and use the
        // default arrow.
        Cursor.POINTER, Cursor.HELP, Cursor.CONTEXT_MENU, Cursor.COPY, Cursor.ZOOM_IN, Cursor.ZOOM_OUT -> SDL_SYSTEM_CURSOR_DEFAULT
        Cursor.HAND, Cursor.ALIAS, Cursor.GRAB -> SDL_SYSTEM_CURSOR_POINTER
        Cursor.I_BEAM, Cursor.VERTICAL_TEXT -> SDL_SYSTEM_CURSOR_TEXT
        Cursor.WAIT -> SDL_SYSTEM_CURSOR_WAIT
        Cursor.CROSS, Cursor.CELL -> SDL_SYSTEM_CURSOR_CROSSHAIR
        Cursor.PROGRESS -> SDL_SYSTEM_CURSOR_PROGRESS
        Cursor.NO_DROP, Cursor.NOT_ALLOWED -> SDL_SYSTEM_CURSOR_NOT_ALLOWED
        // Each panning direction reuses the resize cursor for the same edge or corner.
        Cursor.EAST_RESIZE, Cursor.EAST_PANNING -> SDL_SYSTEM_CURSOR_E_RESIZE
        Cursor.NORTH_RESIZE, Cursor.NORTH_PANNING -> SDL_SYSTEM_CURSOR_N_RESIZE
        Cursor.NORTH_EAST_RESIZE, Cursor.NORTH_EAST_PANNING -> SDL_SYSTEM_CURSOR_NE_RESIZE
        Cursor.NORTH_WEST_RESIZE, Cursor.NORTH_WEST_PANNING -> SDL_SYSTEM_CURSOR_NW_RESIZE
        Cursor.SOUTH_RESIZE, Cursor.SOUTH_PANNING -> SDL_SYSTEM_CURSOR_S_RESIZE
        Cursor.SOUTH_EAST_RESIZE, Cursor.SOUTH_EAST_PANNING -> SDL_SYSTEM_CURSOR_SE_RESIZE
        Cursor.SOUTH_WEST_RESIZE, Cursor.SOUTH_WEST_PANNING -> SDL_SYSTEM_CURSOR_SW_RESIZE
        Cursor.WEST_RESIZE, Cursor.WEST_PANNING -> SDL_SYSTEM_CURSOR_W_RESIZE
        // Row and column resize map onto the two-way vertical and horizontal resize cursors.
        Cursor.NORTH_SOUTH_RESIZE, Cursor.ROW_RESIZE -> SDL_SYSTEM_CURSOR_NS_RESIZE
        Cursor.EAST_WEST_RESIZE, Cursor.COLUMN_RESIZE -> SDL_SYSTEM_CURSOR_EW_RESIZE
        Cursor.NORTH_EAST_SOUTH_WEST_RESIZE -> SDL_SYSTEM_CURSOR_NESW_RESIZE
        Cursor.NORTH_WEST_SOUTH_EAST_RESIZE -> SDL_SYSTEM_CURSOR_NWSE_RESIZE
        // Grabbing shares the four-way move cursor, while GRAB above uses the hand pointer.
        Cursor.MOVE, Cursor.MIDDLE_PANNING, Cursor.GRABBING -> SDL_SYSTEM_CURSOR_MOVE
        // A CUSTOM cursor falls back to the default pointer.
        Cursor.CUSTOM -> SDL_SYSTEM_CURSOR_DEFAULT
    }
}
