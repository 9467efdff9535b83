/*
 * Turns a thrown JavaScript value into Kotlin text by calling JavaScriptCore's C API through
 * foreign memory segments. `of` wraps `collect`, which always converts the value to a string and,
 * only for objects, also reads `stack`, `line` and `sourceURL` through `property`, `string` and
 * `number`. Each native call runs inside `swallowing`, which gives it an exception out-slot and
 * turns a raised exception into null. A throwing getter or `toString` therefore leaves that field
 * empty instead of propagating. `message` later formats whatever was collected.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.raw.JsObject
import gg.quavitia.ultralight.internal.raw.JsString
import gg.quavitia.ultralight.internal.raw.JsValue
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Structured details of a JavaScript exception, gathered from an exception
 * [JSValue]: its string form plus, when the value is an object, its `stack`,
 * `line` and `sourceURL` properties.
 */
public class JSExceptionDetails(
    /** The exception value converted to a string, or `"JavaScript exception"` if that failed. */
    public val text: String,
    /** The `stack` property of the exception object, if present. */
    public val stack: String?,
    /** The `line` property of the exception object, if it is a number other than NaN. */
    public val line: Int?,
    /** The `sourceURL` property of the exception object, if present. */
    public val sourceURL: String?,
) {
    /**
     * A human-readable message combining [text] with the [stack] (preferred),
     * or else with a location built from [sourceURL] and [line].
     */
    public val message: String
        get() = buildString {
            append(text)
            // A blank stack counts as absent, and the stack takes precedence over the location;
            // `trimEnd` keeps the message from ending in whitespace or newlines.
            if (!stack.isNullOrBlank()) {
                append('\n').append(stack.trimEnd())
            } else if (line != null) {
                append(" (")
                if (sourceURL != null) append(sourceURL).append(':')
                append("line ").append(line).append(')')
            }
        }

    public companion object {
        /**
         * Collects details from the exception [value], swallowing any failure
         * to build the best message available (`value` itself may be anything).
         */
        public fun of(value: JSValue): JSExceptionDetails = runCatching {
            // Any throwable from `collect`, native or Kotlin, is replaced by generic details, so
            // `of` never throws.
            collect(value.context.ref, value.ref)
        }.getOrElse { JSExceptionDetails("JavaScript exception", stack = null, line = null, sourceURL = null) }

        private fun collect(ctx: MemorySegment, value: MemorySegment): JSExceptionDetails {
            // If converting the value itself raised, only the fixed text remains.
            val text = string(ctx, value) ?: "JavaScript exception"
            // A primitive, such as a thrown string or number, has no properties to read, so only
            // the text is kept.
            return if (!JsValue.JSValueIsObject(ctx, value)) {
                JSExceptionDetails(text, stack = null, line = null, sourceURL = null)
            } else {
                // `line` must be a JS number, and NaN is dropped before `toInt`, which would
                // otherwise turn it into 0. Larger values and infinities saturate to the Int
                // range.
                JSExceptionDetails(
                    text = text,
                    stack = property(ctx, value, "stack")?.let { string(ctx, it) },
                    line = property(ctx, value, "line")
                        ?.takeIf { JsValue.JSValueIsNumber(ctx, it) }
                        ?.let { number(ctx, it) }
                        ?.takeIf { !it.isNaN() }
                        ?.toInt(),
                    sourceURL = property(ctx, value, "sourceURL")?.let { string(ctx, it) },
                )
            }
        }

        /** Runs [block] with a confined slot to receive a `JSValueRef` exception out-parameter, returning null if one was raised. */
        private inline fun <R : Any?> swallowing(block: (slot: MemorySegment) -> R): R? =
            Arena.ofConfined().use { arena ->
                val slot = arena.allocate(ValueLayout.ADDRESS)
                // `block` runs while the arena is open, because the slot is freed when `use` ends.
                val result = block(slot)
                // `allocate` zero-fills the slot, so a non-null address here means the call stored
                // an exception.
                val exception = slot.get(ValueLayout.ADDRESS, 0L)
                if (exception.isNull) result else null
            }

        private fun string(ctx: MemorySegment, value: MemorySegment): String? {
            // Null means the conversion raised; otherwise the returned string reference goes to
            // `takeJSString`.
            val jsString = swallowing { slot -> JsValue.JSValueToStringCopy(ctx, value, slot) } ?: return null
            return jsString.takeJSString()
        }

        /**
         * The Double is boxed so that a raised exception can be reported as null instead of a
         * number.
         */
        private fun number(ctx: MemorySegment, value: MemorySegment): Double? =
            swallowing { slot -> JsValue.JSValueToNumber(ctx, value, slot) }

        /** `obj[name]`, or null when missing, undefined or swallowed. */
        private fun property(ctx: MemorySegment, obj: MemorySegment, name: String): MemorySegment? {
            val jsName = newJSString(name)
            val found = try {
                swallowing { slot -> JsObject.JSObjectGetProperty(ctx, obj, jsName, slot) }
            } finally {
                // The temporary name is released in `finally`, so it is freed even when the lookup
                // throws.
                JsString.JSStringRelease(jsName)
            }
            // A null reference and `undefined` are both treated as a missing property.
            return found?.takeIf { !it.isNull && !JsValue.JSValueIsUndefined(ctx, it) }
        }
    }
}
