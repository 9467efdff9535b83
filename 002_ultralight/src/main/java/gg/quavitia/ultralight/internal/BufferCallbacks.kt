/*
 * Lets native code tell Kotlin when a buffer is destroyed. destroyStub is handed to the C side as
 * the destructor, and onDestroy finds the callback registered under the user-data address.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.Ultralight
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.invoke.MethodHandles

/** Runs the registered callback when the native side destroys a buffer. */
internal object BufferCallbacks {
    /** Callbacks awaiting the destructor, keyed by a `Long` token. */
    val callbacks = HandleTable<() -> Unit>()

    /**
     * Built eagerly when the object is first initialised, so the stub exists before any buffer
     * uses it.
     */
    val destroyStub: MemorySegment = Upcalls
        .stub(
            MethodHandles.lookup(),
            BufferCallbacks::class.java,
            "onDestroy",
            FunctionDescriptor.ofVoid(ADDRESS, ADDRESS),
        )

    @JvmStatic
    fun onDestroy(userData: MemorySegment, @Suppress("UNUSED_PARAMETER") data: MemorySegment) {
        try {
            // Removing the entry rather than reading it frees the table slot and makes each
            // callback run at most once; an unknown address does nothing.
            callbacks.remove(userData.address())?.invoke()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }
}
