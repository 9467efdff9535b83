package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.raw.JsObject
import java.lang.foreign.MemorySegment

/**
 * Entry points for reading a JS object's private pointer and a JS string. Both readers can be
 * replaced at runtime.
 */
internal object Jsc {
    /** Reads the private pointer attached to a JS object. */
    @Volatile
    var privateDataReader: (MemorySegment) -> MemorySegment = { JsObject.JSObjectGetPrivate(it) }

    /** Reads a JS string held behind a raw pointer. */
    @Volatile
    var stringReader: (MemorySegment) -> String = { it.readJSString() }

    /** The private pointer attached to [obj]. */
    fun privateData(obj: MemorySegment): MemorySegment = privateDataReader(obj)

    /** A JS string held behind a raw pointer. */
    fun string(string: MemorySegment): String = stringReader(string)
}
