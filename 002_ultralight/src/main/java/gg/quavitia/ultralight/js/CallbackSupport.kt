/*
 * Shared helpers for native JavaScriptCore callbacks: runCallback and runScoped run a body in a
 * scoped JSContext, and storeException turns a Throwable into a JS exception value. thisObjectOf
 * and resultRef convert the receiver and the result at the native boundary.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.isNull
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Run a JavaScriptCore client callback body inside a scoped `JSContext`.
 * If the body throws, the exception is recorded into JavaScriptCore's
 * exception slot (so JS sees a normal JS exception) and [failValue] is
 * returned — the throw never unwinds out through the native frame.
 */
internal inline fun <T> runCallback(
    ctx: MemorySegment,
    exception: MemorySegment,
    failValue: T,
    crossinline block: (JSContext) -> T,
): T {
    val jsContext = JSContext(ctx)
    return try {
        jsContext.scoped { block(jsContext) }
    } catch (t: Throwable) {
        storeException(jsContext, exception, t)
        failValue
    }
}

/** Runs [block] inside a scoped `JSContext`; exceptions propagate to the caller. */
internal inline fun <T> runScoped(ctx: MemorySegment, crossinline block: (JSContext) -> T): T {
    val jsContext = JSContext(ctx)
    return jsContext.scoped { block(jsContext) }
}

/**
 * The JS value is built first. A JSException passes its own value through, and any other throwable
 * becomes a new Error from its text. If building that value fails, the original throwable is
 * reported and nothing is stored.
 */
internal fun storeException(js: JSContext, out: MemorySegment, t: Throwable) {
    val ref = runCatching {
        (if (t is JSException) t.value else js.makeError(t.toString())).ref
    }.getOrElse {
        Ultralight.reportUncaught(t)
        return
    }
    // A NULL pointer means the caller gave no exception slot, so the throwable is reported
    // instead.
    if (out.isNull) {
        Ultralight.reportUncaught(t)
    } else {
        // The slot is widened to one address before the reference is written at offset 0.
        out.reinterpret(ValueLayout.ADDRESS.byteSize()).set(ValueLayout.ADDRESS, 0L, ref)
    }
}

/**
 * A NULL receiver is replaced by the global object.
 */
internal fun thisObjectOf(js: JSContext, thisObject: MemorySegment): JSObject =
    if (thisObject.isNull) js.globalObject else JSObject(js, thisObject)

/**
 * The NOT_HANDLED sentinel becomes a NULL reference; any other result is converted with toJS.
 */
internal fun resultRef(js: JSContext, result: Any?): MemorySegment =
    if (result === JSClass.NOT_HANDLED) MemorySegment.NULL else js.toJS(result).ref
