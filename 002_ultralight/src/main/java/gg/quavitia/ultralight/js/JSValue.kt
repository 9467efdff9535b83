/*
 * Wraps a native value handle together with the context that owns it, and every query passes both
 * context.ref and ref to the JsValue functions. Calls that can raise JavaScript exceptions
 * allocate a pointer-sized out slot in a confined arena and read it after the call. If the slot is
 * non-NULL, they throw a JSException built from context.wrap. Results come back as Kotlin
 * primitives, as strings copied and released through takeJSString, or as objects wrapped by the
 * context. Equality and hashing use the native address, so two wrappers of one handle compare
 * equal.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.raw.JsValue
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/** A JavaScript value (`JSValue`) belonging to [context]. */
open class JSValue internal constructor(
    val context: JSContext,
    val ref: MemorySegment,
) {
    /** The JavaScript type of this value. */
    val type: JSType get() = JSType.fromValue(JsValue.JSValueGetType(context.ref, ref))

    /**
     * Each of these predicates makes a fresh native call on every read; nothing is cached.
     */
    val isUndefined: Boolean get() = JsValue.JSValueIsUndefined(context.ref, ref)
    val isNull: Boolean get() = JsValue.JSValueIsNull(context.ref, ref)
    val isBoolean: Boolean get() = JsValue.JSValueIsBoolean(context.ref, ref)
    val isNumber: Boolean get() = JsValue.JSValueIsNumber(context.ref, ref)
    val isString: Boolean get() = JsValue.JSValueIsString(context.ref, ref)
    val isSymbol: Boolean get() = JsValue.JSValueIsSymbol(context.ref, ref)
    val isObject: Boolean get() = JsValue.JSValueIsObject(context.ref, ref)
    /** `true` if this value is a JavaScript `Array`. */
    val isArray: Boolean get() = JsValue.JSValueIsArray(context.ref, ref)
    /** `true` if this value is a JavaScript `Date`. */
    val isDate: Boolean get() = JsValue.JSValueIsDate(context.ref, ref)

    /** The typed-array kind of this value, or [JSTypedArrayType.NONE] if it isn't a typed array. */
    fun getTypedArrayType(): JSTypedArrayType =
        Arena.ofConfined().use { arena ->
            val exc = arena.allocate(ValueLayout.ADDRESS)
            // Arena.allocate zero-fills memory, so the slot reads as NULL unless the call writes
            // an exception into it.
            val raw = JsValue.JSValueGetTypedArrayType(context.ref, ref, exc)
            // A non-NULL exception slot means the call raised a JavaScript exception
            val raised = exc.get(ValueLayout.ADDRESS, 0)
            // The exception check runs before fromValue, so an unknown code is never decoded once
            // an exception has been raised.
            if (!raised.isNull) throw JSException(context.wrap(raised))
            // fromValue throws IllegalArgumentException for any code outside 0..12.
            JSTypedArrayType.fromValue(raw)
        }

    /** `true` if this value is a JavaScript object created by [jsClass]'s class (`JSValueIsObjectOfClass`). */
    fun isObjectOfClass(jsClass: JSClass): Boolean =
        JsValue.JSValueIsObjectOfClass(context.ref, ref, jsClass.nativeHandle)

    /** `true` if this object is an instance of [constructor] (`JSValueIsInstanceOfConstructor`). */
    fun isInstanceOf(constructor: JSObject): Boolean =
        Arena.ofConfined().use { arena ->
            val exc = arena.allocate(ValueLayout.ADDRESS)
            // This uses the same out-slot pattern, and a raised exception takes priority over the
            // Boolean result.
            val raw = JsValue.JSValueIsInstanceOfConstructor(context.ref, ref, constructor.ref, exc)
            val raised = exc.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(context.wrap(raised))
            raw
        }

    /** Loose (`==`) equality with [other] (`JSValueIsEqual`). */
    fun isEqual(other: JSValue): Boolean =
        Arena.ofConfined().use { arena ->
            val exc = arena.allocate(ValueLayout.ADDRESS)
            // Loose equality can run JavaScript conversion code, which is why it carries an
            // exception slot while isStrictEqual does not.
            val raw = JsValue.JSValueIsEqual(context.ref, ref, other.ref, exc)
            val raised = exc.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(context.wrap(raised))
            raw
        }

    /** Strict (`===`) equality with [other] (`JSValueIsStrictEqual`). */
    fun isStrictEqual(other: JSValue): Boolean =
        JsValue.JSValueIsStrictEqual(context.ref, ref, other.ref)

    /** Converts to a Kotlin `Boolean` (`JSValueToBoolean`). */
    fun toBoolean(): Boolean = JsValue.JSValueToBoolean(context.ref, ref)

    /** Converts to a Kotlin `Double` (`JSValueToNumber`); may throw [JSException]. */
    fun toNumber(): Double =
        Arena.ofConfined().use { arena ->
            val exc = arena.allocate(ValueLayout.ADDRESS)
            val raw = JsValue.JSValueToNumber(context.ref, ref, exc)
            val raised = exc.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(context.wrap(raised))
            raw
        }

    /** Converts to a Kotlin `Int` (truncating); may throw [JSException]. */
    fun toInt(): Int = toNumber().toInt()

    /** Converts to the Kotlin `String` form of this value (`JSValueToStringCopy`); may throw [JSException]. */
    fun toStringValue(): String =
        Arena.ofConfined().use { arena ->
            val exc = arena.allocate(ValueLayout.ADDRESS)
            // The copied string handle belongs to the caller and must be released.
            val raw = JsValue.JSValueToStringCopy(context.ref, ref, exc)
            val raised = exc.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(context.wrap(raised))
            // takeJSString releases the handle, and orEmpty turns a NULL handle into "".
            raw.takeJSString().orEmpty()
        }

    /** Converts to a [JSObject] (by coercing primitives); may throw [JSException]. */
    fun toObject(): JSObject =
        Arena.ofConfined().use { arena ->
            val exc = arena.allocate(ValueLayout.ADDRESS)
            val obj = JsValue.JSValueToObject(context.ref, ref, exc)
            val raised = exc.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(context.wrap(raised))
            // The exception check has already passed, so obj is wrapped only on success.
            context.wrapObject(obj)
        }

    /** Returns `this` as a [JSObject], or `null` if it isn't one. */
    fun asObject(): JSObject? = this as? JSObject

    /** Converts to a JSON `String`, or `null` when the value doesn't stringify. */
    fun toJson(indent: Int = 0): String? {
        // A negative indent throws IllegalArgumentException before any native call is made.
        require(indent >= 0) { "indent must not be negative" }
        val raw = Arena.ofConfined().use { arena ->
            val exc = arena.allocate(ValueLayout.ADDRESS)
            // The arena only holds the exception slot, so the string handle stays valid after the
            // arena closes.
            val result = JsValue.JSValueCreateJSONString(context.ref, ref, indent, exc)
            val raised = exc.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(context.wrap(raised))
            result
        }
        // A NULL handle here means the value produced no JSON, and takeJSString maps it to null
        // while releasing any non-NULL handle.
        return raw.takeJSString()
    }

    /** Converts a JavaScript `Date` to an [java.time.Instant]; throws if this isn't a `Date` or conversion fails. */
    fun toInstant(): java.time.Instant {
        // check throws IllegalStateException for a non-Date value before getTime is called.
        check(isDate) { "The value is not a Date" }
        // getTime yields milliseconds since the epoch as a JavaScript number.
        val time = toObject().callMethod("getTime").toNumber()
        // toLong truncates toward zero, so 1500.9 becomes 1500 ms.
        return java.time.Instant.ofEpochMilli(time.toLong())
    }

    /** Protects this value from garbage collection in its context and returns `this`. */
    fun protect(): JSValue {
        // Returning this allows chaining, as in val v = value.protect().
        JsValue.JSValueProtect(context.ref, ref)
        return this
    }

    /** Unprotect a value previously pinned with [protect]. */
    fun unprotect() {
        // Protection is counted, so each protect call needs its own unprotect call.
        JsValue.JSValueUnprotect(context.ref, ref)
    }

    /** Converts into Kotlin objects using [KotlinConverter] with the given [maxDepth]. */
    fun toKotlin(maxDepth: Int = 64): Any? =
        context.scoped { KotlinConverter(maxDepth).convert(this) }

    /**
     * Only the address is compared, so a JSValue and a JSObject with the same ref are equal,
     * whatever their context.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is JSValue && other.ref.address() == ref.address())

    /**
     * The hash is derived from the same address that equals compares, which keeps the two
     * consistent.
     */
    override fun hashCode(): Int = ref.address().hashCode()

    /**
     * This renders the subclass name and the address in hex, for example JSObject(0x1a2b).
     */
    override fun toString(): String = "${this::class.simpleName}(0x${ref.address().toString(16)})"
}
