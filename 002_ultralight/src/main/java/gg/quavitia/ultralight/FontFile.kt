/*
 * Wraps a native font file handle that is created from a file path or from a Buffer and freed
 * through ulDestroyFontFile. Both factories load the library first.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.UlFontFile
import gg.quavitia.ultralight.internal.raw.UlString

import java.lang.foreign.MemorySegment

class FontFile(
    handle: MemorySegment,
) : NativeResource(handle, true) {
    /**
     * Marks this wrapper released and then returns the raw handle, for internal code that passes
     * it on.
     */
    internal fun release(): MemorySegment = nativeHandle.also { markReleased() }

    companion object {
        fun fromFilePath(filePath: String): FontFile {
            Ultralight.ensureLoaded()
            val fp = newUlString(filePath)
            try {
                return FontFile(UlFontFile.ulFontFileCreateFromFilePath(fp))
            } finally {
                // The path string is freed even if creation throws.
                UlString.ulDestroyString(fp)
            }
        }

        fun fromBuffer(buffer: Buffer): FontFile {
            Ultralight.ensureLoaded()
            return FontFile(UlFontFile.ulFontFileCreateFromBuffer(buffer.ptr))
        }
    }

    override fun destroy(handle: MemorySegment) = UlFontFile.ulDestroyFontFile(handle)
}
