/*
 * Moves native loading and class initialization onto a daemon thread and reports the outcome
 * through a CompletableFuture. load runs first, then each binding class is initialized, then the
 * callback tables. The future completes only after every step, or fails with the first uncaught
 * error.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.GpuDriverCallbacks
import gg.quavitia.ultralight.internal.ViewCallbacks
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/**
 * Every raw binding class the library itself references, initialized up-front by
 * [warmUpInBackground]. Any class that fails to load is skipped.
 */
private val BINDING_CLASSES = listOf(
    "UlDefines", "UlString", "UlConfig", "UlRenderer", "UlSession", "UlView", "UlBitmap",
    "UlBuffer", "UlSurface", "UlKeyEvent", "UlMouseEvent", "UlScrollEvent", "UlGamepadEvent",
    "UlGeometry", "UlGpuDriver", "UlPlatform", "UlFontFile", "UlImageSource", "AppCore",
)

/**
 * Loads the Ultralight native libraries and initializes the raw binding classes and callback tables
 * on a background daemon thread, so that cost is paid off the caller's thread; it never blocks the
 * caller.
 *
 * The per-class warm-load skips classes that fail to load via [runCatching].
 *
 * @param libraryDirectory Forwarded to [Ultralight.load]; `null` (default) loads the bundled natives.
 * @return A future completed once warm-up finishes, or completed exceptionally if it fails.
 */
public fun Ultralight.warmUpInBackground(libraryDirectory: Path? = null): CompletableFuture<Unit> {
    val future = CompletableFuture<Unit>()
    // isDaemon is set before start, so this thread never keeps the JVM from exiting.
    val thread = Thread(
        {
            try {
                // If loading throws, the class loop and the callback calls are skipped and the
                // catch completes the future exceptionally.
                Ultralight.load(libraryDirectory)
                val loader = Ultralight::class.java.classLoader
                for (name in BINDING_CLASSES) {
                    // runCatching drops each class's failure, so one missing binding does not stop
                    // the rest, and its result is never checked.
                    runCatching {
                        // Passing true runs the static initializers now rather than on first use.
                        Class.forName("gg.quavitia.ultralight.internal.raw.$name", true, loader)
                    }
                }
                // Initialize the gpu/view upcall tables on this background thread too.
                GpuDriverCallbacks.callbackTable
                ViewCallbacks.changeCursor
                ViewCallbacks.changeTitle
                ViewCallbacks.addConsoleMessage
                future.complete(Unit)
            } catch (t: Throwable) {
                future.completeExceptionally(t)
            }
        },
        "ultralight-warm-up",
    ).apply { isDaemon = true }
    thread.start()
    return future
}
