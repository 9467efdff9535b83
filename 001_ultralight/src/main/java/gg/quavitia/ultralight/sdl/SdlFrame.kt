/*
 * Carries a frame's index and delta time as an immutable value.
 */
package gg.quavitia.ultralight.sdl

data class SdlFrame(val index: Long, val deltaSeconds: Double)
