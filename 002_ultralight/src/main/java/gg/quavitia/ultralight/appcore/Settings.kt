/*
 * Settings holds optional AppCore configuration values and turns them into a native settings
 * object only while a callback runs. withNative creates the native object and copies each non-null
 * field into it, runs the block, then destroys the object even if the block throws. Fields left
 * null are never passed to native code. The top-level Settings function applies an initializer
 * block to a fresh instance.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.AppCore
import gg.quavitia.ultralight.internal.raw.UlString
import java.lang.foreign.MemorySegment

/** Mutable AppCore settings, copied into a native settings object on use. */
class Settings {
    /**
     * A null field skips its native setter entirely.
     */
    var developerName: String? = null
    var appName: String? = null
    var fileSystemPath: String? = null
    var loadShadersFromFileSystem: Boolean? = null
    var forceCpuRenderer: Boolean? = null

    /**
     * The segment handed to block is destroyed as soon as block returns, so block must not keep
     * it.
     */
    internal fun <R> withNative(block: (MemorySegment) -> R): R {
        Ultralight.ensureLoaded()
        val settings = AppCore.ulCreateSettings()
        try {
            // Each temporary native string is destroyed in a finally right after its setter, even
            // if the setter throws.
            developerName?.let { value ->
                val s = newUlString(value)
                try {
                    AppCore.ulSettingsSetDeveloperName(settings, s)
                } finally {
                    UlString.ulDestroyString(s)
                }
            }
            appName?.let { value ->
                val s = newUlString(value)
                try {
                    AppCore.ulSettingsSetAppName(settings, s)
                } finally {
                    UlString.ulDestroyString(s)
                }
            }
            fileSystemPath?.let { value ->
                val s = newUlString(value)
                try {
                    AppCore.ulSettingsSetFileSystemPath(settings, s)
                } finally {
                    UlString.ulDestroyString(s)
                }
            }
            loadShadersFromFileSystem?.let { value ->
                AppCore.ulSettingsSetLoadShadersFromFileSystem(settings, value)
            }
            forceCpuRenderer?.let { value ->
                AppCore.ulSettingsSetForceCPURenderer(settings, value)
            }
            // Returning from inside try still runs the finally, so the native settings are freed
            // after block's result is produced.
            return block(settings)
        } finally {
            AppCore.ulDestroySettings(settings)
        }
    }
}

/** Builds a [Settings] using Kotlin object initializer syntax. */
fun Settings(block: Settings.() -> Unit): Settings = Settings().apply(block)
