/*
 * Helpers that stage native arguments for JavaScriptCore calls in confined arenas, which are freed
 * as soon as the block returns, so the pointers handed to block must not be kept beyond it.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.isNull
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * JavaScriptCore reports a JavaScript exception through a `JSValueRef*` out-parameter. Runs [block]
 * with such a slot and throws [JSException] if an exception was written to it.
 */
internal inline fun <R> JSContext.checked(block: (MemorySegment) -> R): R =
    Arena.ofConfined().use { tmp ->
        val out = tmp.allocate(ValueLayout.ADDRESS)
        val result = block(out)
        val exception = out.get(ValueLayout.ADDRESS, 0)
        // The slot is read only after block returns, so its result is discarded whenever an
        // exception was written.
        if (!exception.isNull) throw JSException(wrap(exception))
        result
    }

/** Writes the pointers of [values] into a `JSValueRef[]` for the duration of [block]. */
internal inline fun <R> withValueRefs(values: List<JSValue>, block: (MemorySegment) -> R): R {
    // An empty list passes NULL instead of allocating a zero-length array.
    if (values.isEmpty()) return block(MemorySegment.NULL)
    return Arena.ofConfined().use { tmp ->
        val array = tmp.allocate(ValueLayout.ADDRESS.byteSize() * values.size, ValueLayout.ADDRESS.byteAlignment())
        for (i in values.indices) {
            array.setAtIndex(ValueLayout.ADDRESS, i.toLong(), values[i].ref)
        }
        block(array)
    }
}
