/*
 * Connects Ultralight's Clipboard interface to SDL's text clipboard, with each call mapped
 * directly to one SDL function.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.platform.Clipboard
import org.lwjgl.sdl.SDLClipboard

/** Uses SDL's platform text clipboard for Ultralight copy/paste. */
class SdlClipboard : Clipboard {
    override fun clear() {
        SDLClipboard.SDL_ClearClipboardData()
    }

    /**
     * orEmpty turns a null from SDL into an empty string, so callers never receive null.
     */
    override fun readPlainText(): String = SDLClipboard.SDL_GetClipboardText().orEmpty()

    override fun writePlainText(text: String) {
        SDLClipboard.SDL_SetClipboardText(text)
    }
}
