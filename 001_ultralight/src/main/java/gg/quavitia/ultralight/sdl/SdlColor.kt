/*
 * Holds an RGBA color as floats, with alpha defaulting to opaque, plus shared black, white and
 * transparent constants.
 */
package gg.quavitia.ultralight.sdl

data class SdlColor(
    val red: Float,
    val green: Float,
    val blue: Float,
    val alpha: Float = 1.0f
) {
    companion object {
        val BLACK: SdlColor = SdlColor(0.0f, 0.0f, 0.0f, 1.0f)
        val WHITE: SdlColor = SdlColor(1.0f, 1.0f, 1.0f, 1.0f)
        val TRANSPARENT: SdlColor = SdlColor(0.0f, 0.0f, 0.0f, 0.0f)
    }
}
