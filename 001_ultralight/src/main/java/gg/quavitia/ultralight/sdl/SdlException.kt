/*
 * Unchecked exception for SDL failures, built by sdlFailure.
 */
package gg.quavitia.ultralight.sdl

class SdlException(message: String) : RuntimeException(message)
