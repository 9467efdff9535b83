/*
 * Collects optional view settings in Kotlin and turns them into a native view config only for the
 * length of one call. withNative creates the native config, applies each property that is not
 * null, hands the segment to a block and then destroys the config, so one ViewConfig can be used
 * to create several views. Null properties are never passed on, so the native config keeps its own
 * value for them.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.UlString
import gg.quavitia.ultralight.internal.raw.UlView
import java.lang.foreign.MemorySegment

class ViewConfig {

    /**
     * Every property starts as null, which means the matching setter is not called. For example,
     * setting only enableJavaScript = false makes withNative call just
     * ulViewConfigSetEnableJavaScript.
     */
    var displayId: Int? = null
    var isAccelerated: Boolean? = null
    var isTransparent: Boolean? = null
    var initialDeviceScale: Double? = null
    var initialFocus: Boolean? = null
    var enableImages: Boolean? = null
    var enableJavaScript: Boolean? = null

    var fontFamilyStandard: String? = null
    var fontFamilyFixed: String? = null
    var fontFamilySerif: String? = null
    var fontFamilySansSerif: String? = null

    var userAgent: String? = null

    /**
     * The segment given to block is valid only while block runs, because the outer finally
     * destroys it, so block must not store it. Because the function is inline, block may return
     * from an enclosing function and the config is still destroyed.
     */
    internal inline fun <R> withNative(block: (MemorySegment) -> R): R {
        Ultralight.ensureLoaded()

        val config = UlView.ulCreateViewConfig()
        try {
            displayId?.let {
                UlView.ulViewConfigSetDisplayId(config, it)
            }

            isAccelerated?.let {
                UlView.ulViewConfigSetIsAccelerated(config, it)
            }

            isTransparent?.let {
                UlView.ulViewConfigSetIsTransparent(config, it)
            }

            initialDeviceScale?.let {
                UlView.ulViewConfigSetInitialDeviceScale(config, it)
            }

            initialFocus?.let {
                UlView.ulViewConfigSetInitialFocus(config, it)
            }

            enableImages?.let {
                UlView.ulViewConfigSetEnableImages(config, it)
            }

            enableJavaScript?.let {
                UlView.ulViewConfigSetEnableJavaScript(config, it)
            }

            // The string is copied into a temporary native string, and the finally destroys it
            // once the setter returns or throws. The other font fields and the user agent follow
            // the same pattern.
            fontFamilyStandard?.let { value ->
                val string = value.newUlString()
                try {
                    UlView.ulViewConfigSetFontFamilyStandard(config, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }

            fontFamilyFixed?.let { value ->
                val string = value.newUlString()
                try {
                    UlView.ulViewConfigSetFontFamilyFixed(config, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }

            fontFamilySerif?.let { value ->
                val string = value.newUlString()
                try {
                    UlView.ulViewConfigSetFontFamilySerif(config, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }

            fontFamilySansSerif?.let { value ->
                val string = value.newUlString()
                try {
                    UlView.ulViewConfigSetFontFamilySansSerif(config, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }

            userAgent?.let { value ->
                val string = value.newUlString()
                try {
                    UlView.ulViewConfigSetUserAgent(config, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }

            return block(config)
        } finally {
            UlView.ulDestroyViewConfig(config)
        }
    }

}

/**
 * Builder form: ViewConfig { isTransparent = true } constructs a config, applies the block to it
 * and returns it.
 */
fun ViewConfig(block: ViewConfig.() -> Unit) = ViewConfig().apply(block)
