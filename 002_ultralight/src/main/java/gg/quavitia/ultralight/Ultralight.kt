/*
 * Exposes the native library entry points as a singleton. load and isLoaded delegate to
 * NativeLibraries, while the version getters call ensureLoaded first and then query UlDefines.
 * Errors thrown in SDK callbacks go through reportUncaught to the volatile
 * uncaughtExceptionHandler, and the handler's own failures are caught so nothing returns to native
 * code.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.BundledSdk
import gg.quavitia.ultralight.internal.NativeLibraries
import gg.quavitia.ultralight.internal.raw.UlDefines
import java.nio.file.Path

/**
 * Entry point for the Ultralight SDK bindings.
 */
public object Ultralight {

    /** The Ultralight SDK version these bindings are built against. */
    public val boundVersion: Version = Version(1, 4, 0)

    /**
     * Loads the native Ultralight libraries.
     *
     * @param libraryDirectory A directory containing the native libraries, or `null` (default) to use
     *   the bundled ones.
     */
    @JvmStatic
    @JvmOverloads
    public fun load(libraryDirectory: Path? = null) {
        NativeLibraries.load(libraryDirectory)
    }

    /**
     * Where the bundled Ultralight SDK was extracted, or `null` if there is none.
     */
    public fun bundledSdkDirectory(): Path? = BundledSdk.directory

    /** `true` once [load] has successfully bound the native libraries. */
    public val isLoaded: Boolean get() = NativeLibraries.isLoaded

    /** Loads the libraries on demand so any entry point works without an explicit [load]. */
    @PublishedApi
    internal fun ensureLoaded() {
        NativeLibraries.lookup()
    }

    /** The Ultralight version string, e.g. `"1.4.0"`. Loads the native libraries if needed. */
    public val versionString: String
        get() {
            ensureLoaded()
            // The C string pointer comes back as a zero-length segment; reinterpret widens its
            // bounds so getString can scan up to the terminating NUL and decode the text as UTF-8.
            return UlDefines.ulVersionString().reinterpret(Long.MAX_VALUE).getString(0L)
        }

    /** The Ultralight version. Loads the native libraries if needed. */
    public val version: Version
        get() {
            ensureLoaded()
            // Each component is a separate native call, giving for example Version(1, 4, 0) when
            // the loaded library matches boundVersion.
            return Version(
                UlDefines.ulVersionMajor(),
                UlDefines.ulVersionMinor(),
                UlDefines.ulVersionPatch(),
            )
        }

    /** The WebKit version string. Loads the native libraries if needed. */
    public val webKitVersion: String
        get() {
            ensureLoaded()
            // Uses the same zero-length pointer widening as versionString.
            return UlDefines.ulWebKitVersionString().reinterpret(Long.MAX_VALUE).getString(0L)
        }

    /**
     * Process-wide handler for exceptions escaping an SDK callback, which can't propagate across the
     * FFM boundary. Defaults to printing the stack trace. Assign to supply your own (e.g. a logger).
     *
     * An exception escaping the handler is swallowed — it must never reach the native stack.
     */
    @Volatile
    public var uncaughtExceptionHandler: (Throwable) -> Unit = { it.printStackTrace() }

    /** Reports an exception escaping a native callback to [uncaughtExceptionHandler], never rethrowing. */
    internal fun reportUncaught(t: Throwable) {
        try {
            // The field is volatile, so a handler assigned on another thread is the one invoked
            // here.
            uncaughtExceptionHandler(t)
        } catch (_: Throwable) {
            // must never propagate back into native code
        }
    }
}
