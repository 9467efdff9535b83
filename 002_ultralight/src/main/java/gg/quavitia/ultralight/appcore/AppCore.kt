/*
 * Global AppCore switches for the font loader, file system and logging. Each call first makes sure
 * the library is loaded. Path arguments are copied into temporary native strings, which a finally
 * block destroys even if the native call fails.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.UlString
import gg.quavitia.ultralight.internal.raw.AppCore as RawAppCore

object AppCore {

    fun enablePlatformFontLoader() {
        Ultralight.ensureLoaded()
        RawAppCore.ulEnablePlatformFontLoader()
    }

    fun enablePlatformFileSystem(baseDir: String) {
        Ultralight.ensureLoaded()
        val string = baseDir.newUlString()
        try {
            RawAppCore.ulEnablePlatformFileSystem(string)
        } finally {
            UlString.ulDestroyString(string)
        }
    }

    fun enableDefaultLogger(logPath: String) {
        Ultralight.ensureLoaded()
        val string = logPath.newUlString()
        try {
            RawAppCore.ulEnableDefaultLogger(string)
        } finally {
            UlString.ulDestroyString(string)
        }
    }
}
