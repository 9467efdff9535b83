/*
 * Bridges native App Core events to Kotlin handlers. The lazily built upcall stubs are handed to
 * the C side, which later calls onUpdate, onWindowClose or onWindowResize with a user-data
 * pointer. Each callback looks that pointer up in the apps or windows table and runs the handler
 * registered there.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.appcore.App
import gg.quavitia.ultralight.appcore.Window
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandles

/**
 * Stable identities and the upcalls through which the C side calls back into the App Core.
 *
 * Each callback looks up its target by the user-data pointer it is handed.
 */
internal object AppCoreCallbacks {
    /** Active applications, keyed by their native handle. */
    val apps = HandleTable<App>()

    /** Active windows, keyed by the native-handle value C passes back to a callback. */
    val windows = HandleTable<Window>()

    private val lookup = MethodHandles.lookup()

    private fun stub(name: String, descriptor: FunctionDescriptor): MemorySegment =
        Upcalls.stub(lookup, AppCoreCallbacks::class.java, name, descriptor)

    /**
     * Built on first access; each descriptor mirrors the parameter list of the method named beside
     * it.
     */
    val update: MemorySegment by lazy { stub("onUpdate", FunctionDescriptor.ofVoid(ADDRESS)) }
    val windowClose: MemorySegment by lazy {
        stub("onWindowClose", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS))
    }
    val windowResize: MemorySegment by lazy {
        stub("onWindowResize", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, JAVA_INT, JAVA_INT))
    }

    @JvmStatic
    fun onUpdate(userData: MemorySegment) {
        // Every throwable is caught and reported, because an exception escaping an upcall into
        // native code ends the JVM.
        try {
            // A pointer with no live entry, or an app with no onUpdate handler, does nothing.
            apps[userData]?.onUpdate?.invoke()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun onWindowClose(userData: MemorySegment, window: MemorySegment) {
        try {
            // The window argument is unused; the target is found only by user data.
            windows[userData]?.onClose?.invoke()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun onWindowResize(userData: MemorySegment, window: MemorySegment, width: Int, height: Int) {
        try {
            // Width and height pass through unchanged from the native call.
            windows[userData]?.onResize?.invoke(width, height)
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }
}
