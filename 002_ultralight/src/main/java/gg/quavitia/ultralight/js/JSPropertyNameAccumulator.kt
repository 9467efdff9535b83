/*
 * Adds Kotlin strings as names to a native property name accumulator, such as the one a
 * JSGetPropertyNamesHandler receives.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.raw.JsObject
import gg.quavitia.ultralight.internal.raw.JsString
import java.lang.foreign.MemorySegment

/** Collects property names into a native property name accumulator. */
public class JSPropertyNameAccumulator internal constructor(
    /** The raw `JSPropertyNameAccumulatorRef`. */
    public val ref: MemorySegment,
) {
    /** Adds the property [propertyName]. */
    public fun add(propertyName: String) {
        val jsString = newJSString(propertyName)
        // The temporary JSString is released in `finally`, even when adding the name throws.
        try {
            JsObject.JSPropertyNameAccumulatorAddName(ref, jsString)
        } finally {
            JsString.JSStringRelease(jsString)
        }
    }
}
