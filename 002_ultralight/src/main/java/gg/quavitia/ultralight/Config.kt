/*
 * Holds optional engine settings on the Kotlin side and turns them into a short-lived native
 * config only when a caller needs one. Each property starts as null, and a null property is simply
 * skipped, so the native config keeps whatever ulCreateConfig gave it. withNative builds the
 * config, runs the caller's block with it, and then destroys it, so the segment lives only for the
 * length of that one call.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.UlConfig
import gg.quavitia.ultralight.internal.raw.UlString

import java.lang.foreign.MemorySegment

/**
 * Every property can be changed freely, because nothing native is created until withNative runs.
 */
class Config {
    var cachePath: String? = null
    var resourcePathPrefix: String? = null
    var faceWinding: FaceWinding? = null
    var fontHinting: FontHinting? = null
    var fontGamma: Double? = null
    var userStylesheet: String? = null
    var forceRepaint: Boolean? = null
    var animationTimerDelay: Double? = null
    var scrollTimerDelay: Double? = null
    var recycleDelay: Double? = null
    var memoryCacheSize: Int? = null
    var pageCacheSize: Int? = null
    var overrideRamSize: Int? = null
    var minLargeHeapSize: Int? = null
    var minSmallHeapSize: Int? = null
    var numRendererThreads: Int? = null
    var maxUpdateTime: Double? = null
    var bitmapAlignment: Int? = null

    internal inline fun <R> withNative(block: (MemorySegment) -> R): R {
        // The native library has to be loaded before the first ul* call.
        Ultralight.ensureLoaded()
        val seg = UlConfig.ulCreateConfig()
        try {
            cachePath?.let { v ->
                val string = newUlString(v)
                try {
                    UlConfig.ulConfigSetCachePath(seg, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }
            resourcePathPrefix?.let { v ->
                val string = newUlString(v)
                try {
                    UlConfig.ulConfigSetResourcePathPrefix(seg, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }
            // The enum's Int value is passed on; for example, COUNTER_CLOCKWISE becomes 1.
            faceWinding?.let { v -> UlConfig.ulConfigSetFaceWinding(seg, v.value) }
            fontHinting?.let { v -> UlConfig.ulConfigSetFontHinting(seg, v.value) }
            fontGamma?.let { v -> UlConfig.ulConfigSetFontGamma(seg, v) }
            userStylesheet?.let { v ->
                val string = newUlString(v)
                try {
                    UlConfig.ulConfigSetUserStylesheet(seg, string)
                } finally {
                    UlString.ulDestroyString(string)
                }
            }
            forceRepaint?.let { v -> UlConfig.ulConfigSetForceRepaint(seg, v) }
            animationTimerDelay?.let { v -> UlConfig.ulConfigSetAnimationTimerDelay(seg, v) }
            scrollTimerDelay?.let { v -> UlConfig.ulConfigSetScrollTimerDelay(seg, v) }
            recycleDelay?.let { v -> UlConfig.ulConfigSetRecycleDelay(seg, v) }
            memoryCacheSize?.let { v -> UlConfig.ulConfigSetMemoryCacheSize(seg, v) }
            pageCacheSize?.let { v -> UlConfig.ulConfigSetPageCacheSize(seg, v) }
            overrideRamSize?.let { v -> UlConfig.ulConfigSetOverrideRAMSize(seg, v) }
            minLargeHeapSize?.let { v -> UlConfig.ulConfigSetMinLargeHeapSize(seg, v) }
            minSmallHeapSize?.let { v -> UlConfig.ulConfigSetMinSmallHeapSize(seg, v) }
            numRendererThreads?.let { v -> UlConfig.ulConfigSetNumRendererThreads(seg, v) }
            maxUpdateTime?.let { v -> UlConfig.ulConfigSetMaxUpdateTime(seg, v) }
            bitmapAlignment?.let { v -> UlConfig.ulConfigSetBitmapAlignment(seg, v) }
            // Every non-null setting has been applied by now, so block sees the full
            // configuration.
            return block(seg)
        } finally {
            UlConfig.ulDestroyConfig(seg)
        }
    }
}
