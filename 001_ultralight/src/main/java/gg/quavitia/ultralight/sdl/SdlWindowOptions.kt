/*
 * Holds the immutable settings for creating an SdlWindow: title, size, window flags, vsync, the
 * requested OpenGL context version and profile, and sample and buffer-bit counts. Because it is a
 * data class, variants can be made with copy(), and every construction, copies included, runs the
 * init checks.
 */
package gg.quavitia.ultralight.sdl

/**
 * Options used when creating an [SdlWindow].
 *
 * @property title the initial window title.
 * @property width initial window width; must be positive.
 * @property height initial window height; must be positive.
 * @property resizable whether the window can be resized by the user.
 * @property highPixelDensity whether to request a high-DPI (HiDPI) framebuffer.
 * @property vsync whether to enable buffer swap synchronization with the display refresh rate.
 * @property visible whether the window is shown immediately on creation.
 * @property glMajorVersion the requested OpenGL context major version.
 * @property glMinorVersion the requested OpenGL context minor version.
 * @property glCoreProfile whether to request a core profile OpenGL context.
 * @property glForwardCompatible whether to request a forward-compatible context.
 * @property glDebug whether to request a debug context.
 * @property msaaSamples number of multisample anti-aliasing samples; must not be negative.
 * @property depthBits number of depth buffer bits.
 * @property stencilBits number of stencil buffer bits.
 */
public data class SdlWindowOptions(
    val title: String = "Ultralight",
    val width: Int = 1280,
    val height: Int = 720,
    val resizable: Boolean = true,
    val highPixelDensity: Boolean = true,
    val vsync: Boolean = true,
    val visible: Boolean = true,
    val glMajorVersion: Int = 3,
    val glMinorVersion: Int = 2,
    val glCoreProfile: Boolean = true,
    val glForwardCompatible: Boolean = true,
    val glDebug: Boolean = false,
    val msaaSamples: Int = 0,
    val depthBits: Int = 0,
    val stencilBits: Int = 0,
) {
    /**
     * Validation runs on every construction, so no invalid instance can exist. A failing check
     * throws IllegalArgumentException naming the offending values; for example, width = 0 and
     * height = 720 gives "The window size must be positive: 0x720".
     */
    init {
        require(width > 0 && height > 0) { "The window size must be positive: ${width}x$height" }
        // Unlike the size, zero samples is allowed here. depthBits and stencilBits are not checked
        // at all.
        require(msaaSamples >= 0) { "msaaSamples must not be negative: $msaaSamples" }
    }
}
