/*
 * Pairs a JavaScript promise with its resolve and reject functions. All three are protected from
 * garbage collection for as long as this object is open. Settling calls one of the functions and
 * then closes, which drops the protection. A second settle, or a settle after close, fails the
 * check.
 */
package gg.quavitia.ultralight.js

/** Resolve and reject callbacks paired with the promise returned by JavaScriptCore. */
public class JSDeferredPromise internal constructor(
    public val promise: JSObject,
    private val resolveFunction: JSObject,
    private val rejectFunction: JSObject,
) : AutoCloseable {
    private var released = false

    init {
        promise.protect()
        resolveFunction.protect()
        rejectFunction.protect()
    }

    public fun resolve(value: Any?) {
        settle(resolveFunction, value)
    }

    public fun reject(reason: Any?) {
        settle(rejectFunction, reason)
    }

    override fun close() {
        // The flag ensures that each protect call is matched by exactly one unprotect call,
        // however many times close runs.
        if (released) return
        released = true
        promise.unprotect()
        resolveFunction.unprotect()
        rejectFunction.unprotect()
    }

    private fun settle(function: JSObject, argument: Any?) {
        check(!released) {
            "The promise has already been settled or closed"
        }
        try {
            function.call(null, argument)
        } finally {
            // Closing in finally drops the protection even when the call throws.
            close()
        }
    }
}
