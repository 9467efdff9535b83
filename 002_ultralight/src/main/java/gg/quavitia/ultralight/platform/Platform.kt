/*
 * Holds the process-wide callback objects. Each setter rejects null, then installs the native
 * callbacks through the matching internal helper, and only then stores the value. Because the
 * field is written last, an exception from the installer leaves the previous value in place.
 * Reading a property therefore shows which callback has been installed, or null if none has.
 */
package gg.quavitia.ultralight.platform

import gg.quavitia.ultralight.gpu.GpuDriver
import gg.quavitia.ultralight.internal.GpuDriverCallbacks
import gg.quavitia.ultralight.internal.PlatformCallbacks
import gg.quavitia.ultralight.internal.SurfaceCallbacks

/**
 * Process-wide Platform-callback surface.
 *
 * ```
 * Platform.logger = MyLogger()
 * Platform.fileSystem = MyFileSystem()
 * Platform.fontLoader = MyFontLoader()
 * Platform.surfaceFactory = MySurfaceFactory()
 * Platform.gpuDriver = MyGpuDriver()
 * Platform.clipboard = MyClipboard()
 * ```
 *
 * Each property is `null` until installed; assigning installs the native callbacks,
 * and an installed callback cannot be removed by assigning `null`.
 */
object Platform {
    /** Install the Logger callback. */
    var logger: Logger? = null
        set(value) {
            // requireNotNull throws IllegalArgumentException, so assigning null fails before
            // anything is installed.
            requireNotNull(value) { "The logger cannot be removed" }
            PlatformCallbacks.installLogger(value)
            // Written only after installLogger returns, so the field never holds a logger whose
            // install failed.
            field = value
        }

    /** Install the FileSystem callbacks. */
    var fileSystem: FileSystem? = null
        set(value) {
            requireNotNull(value) { "The file system cannot be removed" }
            PlatformCallbacks.installFileSystem(value)
            field = value
        }

    /** Install the FontLoader callbacks. */
    var fontLoader: FontLoader? = null
        set(value) {
            requireNotNull(value) { "The font loader cannot be removed" }
            PlatformCallbacks.installFontLoader(value)
            field = value
        }

    /** Install the SurfaceFactory that creates [UserSurface] instances. */
    var surfaceFactory: SurfaceFactory? = null
        set(value) {
            requireNotNull(value) { "The surface factory cannot be removed" }
            // Surfaces and the GPU driver go through their own installers rather than
            // PlatformCallbacks.
            SurfaceCallbacks.install(value)
            field = value
        }

    /** Install the [GpuDriver]. */
    var gpuDriver: GpuDriver? = null
        set(value) {
            requireNotNull(value) { "The GPU driver cannot be removed" }
            GpuDriverCallbacks.install(value)
            field = value
        }

    /** Install the [Clipboard] callbacks. */
    var clipboard: Clipboard? = null
        set(value) {
            requireNotNull(value) { "The clipboard cannot be removed" }
            PlatformCallbacks.installClipboard(value)
            field = value
        }
}
