package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.Config
import gg.quavitia.ultralight.ViewConfig

/** Options for the single-window desktop application runtime. */
data class SdlAppOptions(
    val window: SdlWindowOptions = SdlWindowOptions(),
    val assetsPath: String? = null,
    val useAppCorePlatform: Boolean = true,
    val logPath: String? = null,
    val msaaSamples: Int = 0,
    val checkGlErrors: Boolean = false,
    val installClipboard: Boolean = true,
    val clearColor: SdlColor? = SdlColor.BLACK,
    val smoothScrolling: SdlSmoothScrollOptions? = SdlSmoothScrollOptions(),
    val warmUpUltralight: Boolean = true,
    val configureRenderer: Config.() -> Unit = {},
    val configureView: ViewConfig.() -> Unit = {}
)
