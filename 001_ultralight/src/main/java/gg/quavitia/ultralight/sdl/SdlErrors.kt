/*
 * Turns a failed SDL call into an SdlException naming the function, plus SDL's error text when it
 * is non-empty.
 */
package gg.quavitia.ultralight.sdl

import org.lwjgl.sdl.SDLError

fun sdlFailure(function: String): SdlException {
    val error = SDLError.SDL_GetError()
    return SdlException(if (error.isNullOrEmpty()) "$function failed" else "$function failed: $error")
}

fun sdlRequire(succeeded: Boolean, function: String) {
    if (!succeeded) throw sdlFailure(function)
}
