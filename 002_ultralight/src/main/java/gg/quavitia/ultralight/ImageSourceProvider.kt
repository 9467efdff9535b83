/*
 * Registers and unregisters image sources under string ids in the native provider. Each id becomes
 * a native string that the finally block always destroys, even if the native call throws.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.UlImageSource
import gg.quavitia.ultralight.internal.raw.UlString

object ImageSourceProvider {
    /**
     * A closed source makes ptr throw, and the key is still freed.
     */
    fun add(id: String, imageSource: ImageSource) {
        Ultralight.ensureLoaded()
        val key = newUlString(id)
        try {
            UlImageSource.ulImageSourceProviderAddImageSource(key, imageSource.ptr)
        } finally {
            UlString.ulDestroyString(key)
        }
    }

    fun remove(id: String) {
        Ultralight.ensureLoaded()
        val key = newUlString(id)
        try {
            UlImageSource.ulImageSourceProviderRemoveImageSource(key)
        } finally {
            UlString.ulDestroyString(key)
        }
    }
}
