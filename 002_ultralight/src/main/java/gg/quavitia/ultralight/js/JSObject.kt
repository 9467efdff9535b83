/*
 * Wraps a native JavaScript object handle so Kotlin code can read and write its properties, call
 * it as a function or constructor, and reach the bytes behind an Array Buffer or Typed Array.
 * Almost every native call takes the context handle `ctx` and this object's `ref`, and gets a
 * one-address exception slot from a short-lived confined arena. `checkException` reads that slot
 * before the arena closes and rethrows any raised value as `JSException`. Property names given as
 * Kotlin strings become temporary native strings that are released in `finally` blocks. Raw
 * results are turned back into Kotlin values through `context.wrap` or `context.wrapObject`.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.raw.JsObject
import gg.quavitia.ultralight.internal.raw.JsString
import gg.quavitia.ultralight.internal.raw.JsTypedArray
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

class JSObject internal constructor(context: JSContext, ref: MemorySegment) :
    JSValue(context, ref) {

    /**
     * Re-read from `context.ref` on every access instead of being stored in a field.
     */
    private val ctx: MemorySegment get() = context.ref

    // Runs the block with a confined arena that is closed afterwards.
    private inline fun <T> confined(block: (Arena) -> T): T = Arena.ofConfined().use(block)

    // Throws the JavaScript exception stored in the slot, if any.
    private fun checkException(exception: MemorySegment) {
        // The slot comes from `Arena.allocate`, which zero-fills memory, so it stays NULL unless
        // the native call stores an exception in it. Callers must check it before the arena
        // closes, because a closed arena's memory can no longer be read.
        val raised = exception.get(ValueLayout.ADDRESS, 0L)
        if (!raised.isNull) throw JSException(context.wrap(raised))
    }

    var prototype: JSValue
        get() = context.wrap(JsObject.JSObjectGetPrototype(ctx, ref))
        set(value) = JsObject.JSObjectSetPrototype(ctx, ref, value.ref)

    fun isFunction(): Boolean = JsObject.JSObjectIsFunction(ctx, ref)

    fun isConstructor(): Boolean = JsObject.JSObjectIsConstructor(ctx, ref)

    var privateData: MemorySegment
        get() = JsObject.JSObjectGetPrivate(ref)
        set(value) {
            // A false return from the native setter becomes an `IllegalStateException` via
            // `error`.
            if (!JsObject.JSObjectSetPrivate(ref, value)) {
                error("The object cannot store private data")
            }
        }

    /**
     * Reads and writes the `data` field of the `HostRegistry` record for `ref`. Reading gives null
     * when no record exists, but writing then throws.
     */
    var hostData: Any?
        get() = HostRegistry.objectRecord(ref)?.data
        set(value) {
            val record = HostRegistry.objectRecord(ref)
                ?: error("The object was not created by JSClass.newObject")
            record.data = value
        }

    fun hasProperty(name: String): Boolean {
        // The native string is released in `finally` whether the lookup succeeds or throws.
        val string = newJSString(name)
        return try {
            JsObject.JSObjectHasProperty(ctx, ref, string)
        } finally {
            JsString.JSStringRelease(string)
        }
    }

    /**
     * Unlike the string overload, this lookup reports a raised JavaScript exception, which is
     * rethrown after the call.
     */
    fun hasProperty(propertyKey: JSValue): Boolean =
        confined { arena ->
            val exception = arena.allocate(ValueLayout.ADDRESS)
            val result = JsObject.JSObjectHasPropertyForKey(ctx, ref, propertyKey.ref, exception)
            checkException(exception)
            result
        }

    operator fun contains(name: String): Boolean = hasProperty(name)

    operator fun get(name: String): JSValue {
        val string = newJSString(name)
        // The exception check runs inside `confined`, and the name is released only after it, so a
        // `JSException` still frees the string.
        val raw = try {
            confined { arena ->
                val exception = arena.allocate(ValueLayout.ADDRESS)
                JsObject.JSObjectGetProperty(ctx, ref, string, exception).also {
                    checkException(exception)
                }
            }
        } finally {
            JsString.JSStringRelease(string)
        }
        return context.wrap(raw)
    }

    operator fun get(propertyKey: JSValue): JSValue {
        val raw = confined { arena ->
            val exception = arena.allocate(ValueLayout.ADDRESS)
            JsObject.JSObjectGetPropertyForKey(
                ctx,
                ref,
                propertyKey.ref,
                exception,
            ).also {
                checkException(exception)
            }
        }
        return context.wrap(raw)
    }

    operator fun get(index: Int): JSValue {
        // Negative indices are rejected with `IllegalArgumentException` before any native call is
        // made.
        require(index >= 0) { "index must not be negative" }
        val raw = confined { arena ->
            val exception = arena.allocate(ValueLayout.ADDRESS)
            JsObject.JSObjectGetPropertyAtIndex(ctx, ref, index, exception).also {
                checkException(exception)
            }
        }
        return context.wrap(raw)
    }

    operator fun set(name: String, value: Any?) =
        set(name, value, JSPropertyAttributes.NONE)

    operator fun set(name: String, value: Any?, attributes: JSPropertyAttributes) {
        // The value is converted before the native name string is created, so a failed conversion
        // leaves nothing to release.
        val raw = context.toJS(value)
        val string = newJSString(name)
        try {
            confined { arena ->
                val exception = arena.allocate(ValueLayout.ADDRESS)
                JsObject.JSObjectSetProperty(ctx, ref, string, raw.ref, attributes.bits, exception)
                checkException(exception)
            }
        } finally {
            JsString.JSStringRelease(string)
        }
    }

    operator fun set(propertyKey: JSValue, value: Any?, attributes: JSPropertyAttributes) {
        val raw = context.toJS(value)
        confined { arena ->
            val exception = arena.allocate(ValueLayout.ADDRESS)
            JsObject.JSObjectSetPropertyForKey(
                ctx,
                ref,
                propertyKey.ref,
                raw.ref,
                attributes.bits,
                exception,
            )
            checkException(exception)
        }
    }

    operator fun set(propertyKey: JSValue, value: Any?) =
        set(propertyKey, value, JSPropertyAttributes.NONE)

    operator fun set(index: Int, value: Any?) {
        // As in the getter, a negative index fails before the value is converted.
        require(index >= 0) { "index must not be negative" }
        val raw = context.toJS(value)
        confined { arena ->
            val exception = arena.allocate(ValueLayout.ADDRESS)
            JsObject.JSObjectSetPropertyAtIndex(ctx, ref, index, raw.ref, exception)
            checkException(exception)
        }
    }

    /**
     * Returns the Boolean from the native delete; a raised exception is thrown instead of being
     * returned.
     */
    fun delete(name: String): Boolean {
        val string = newJSString(name)
        return try {
            confined { arena ->
                val exception = arena.allocate(ValueLayout.ADDRESS)
                JsObject.JSObjectDeleteProperty(ctx, ref, string, exception).also {
                    checkException(exception)
                }
            }
        } finally {
            JsString.JSStringRelease(string)
        }
    }

    fun delete(propertyKey: JSValue): Boolean =
        confined { arena ->
            val exception = arena.allocate(ValueLayout.ADDRESS)
            JsObject.JSObjectDeletePropertyForKey(ctx, ref, propertyKey.ref, exception).also {
                checkException(exception)
            }
        }

    val propertyNames: List<String>
        get() {
            // The copied name array is released in `finally`, even if reading a name throws
            // part-way. Names keep the array's index order.
            val array = JsObject.JSObjectCopyPropertyNames(ctx, ref)
            return try {
                val count = JsObject.JSPropertyNameArrayGetCount(array).toInt()
                List(count) { index ->
                    JsObject.JSPropertyNameArrayGetNameAtIndex(array, index.toLong()).readJSString()
                }
            } finally {
                JsObject.JSPropertyNameArrayRelease(array)
            }
        }

    /**
     * Reads the JavaScript `length` property and converts it with `toInt`, so it also works on
     * array-like objects that are not arrays.
     */
    val length: Int get() = get("length").toInt()

    /**
     * Fetches each index from 0 up to `length - 1` through `get(index)`. For example, a length of
     * 3 yields three values read at indices 0, 1 and 2.
     */
    fun elements(): List<JSValue> = context.scoped {
        List(length) { index -> get(index) }
    }

    fun call(thisObject: JSObject? = null, vararg arguments: Any?): JSValue =
        context.scoped {
            // All arguments are converted before the arena opens, so a conversion failure happens
            // before any native memory is used.
            val rawArguments = arguments.map(context::toJS)
            val raw = confined { arena ->
                val argumentArray = if (rawArguments.isEmpty()) MemorySegment.NULL else {
                    arena.allocate(rawArguments.size * ValueLayout.ADDRESS.byteSize(), ValueLayout.ADDRESS.byteAlignment()).also { base ->
                        rawArguments.forEachIndexed { index, argument ->
                            base.setAtIndex(ValueLayout.ADDRESS, index.toLong(), argument.ref)
                        }
                    }
                }
                val exception = arena.allocate(ValueLayout.ADDRESS)
                JsObject.JSObjectCallAsFunction(
                    ctx,
                    ref,
                    thisObject?.ref ?: MemorySegment.NULL,
                    rawArguments.size.toLong(),
                    argumentArray,
                    exception,
                ).also { checkException(exception) }
            }
            // The exception check has already run, so a JavaScript throw surfaces as
            // `JSException`. A NULL result with no exception becomes an `IllegalStateException`.
            if (raw.isNull) error("The object is not a function")
            context.wrap(raw)
        }

    /**
     * Calls the function with no explicit `this` object.
     */
    operator fun invoke(vararg arguments: Any?): JSValue = call(null, *arguments)

    fun callMethod(name: String, vararg arguments: Any?): JSValue {
        // A property that is missing or not an object casts to null and gives the same error as a
        // non-callable object.
        val method = this[name] as? JSObject
        if (method == null || !method.isFunction()) error("'$name' is not a function")
        // Passes this object as `this`, so the method sees its owner.
        return method.call(this, *arguments)
    }

    fun callAsConstructor(vararg arguments: Any?): JSObject = context.scoped {
        val rawArguments = arguments.map(context::toJS)
        // Builds the argument array the same way as `call`, but passes no `this` object.
        val raw = confined { arena ->
            val argumentArray = if (rawArguments.isEmpty()) MemorySegment.NULL else {
                arena.allocate(rawArguments.size * ValueLayout.ADDRESS.byteSize(), ValueLayout.ADDRESS.byteAlignment()).also { base ->
                    rawArguments.forEachIndexed { index, argument ->
                        base.setAtIndex(ValueLayout.ADDRESS, index.toLong(), argument.ref)
                    }
                }
            }
            val exception = arena.allocate(ValueLayout.ADDRESS)
            JsObject.JSObjectCallAsConstructor(
                ctx,
                ref,
                rawArguments.size.toLong(),
                argumentArray,
                exception,
            ).also { checkException(exception) }
        }
        // A NULL result with no exception means the object could not be constructed. A success is
        // wrapped as a `JSObject`.
        if (raw.isNull) error("The object is not a constructor")
        context.wrapObject(raw)
    }

    fun defineFunction(
        name: String,
        attributes: JSPropertyAttributes = JSPropertyAttributes.NONE,
        body: (JSObject, JSArguments) -> Any?,
    ): JSObject = context.scoped {
        // Creates the function through `context.makeFunction`, stores it on this object under the
        // same name with the given attributes, and returns the function.
        context.makeFunction(name, body).also { function -> set(name, function, attributes) }
    }

    fun typedArrayBytesPtr(): MemorySegment = confined { arena ->
        val exception = arena.allocate(ValueLayout.ADDRESS)
        JsTypedArray.JSObjectGetTypedArrayBytesPtr(ctx, ref, exception).also { checkException(exception) }
    }

    fun typedArrayLength(): Long = confined { arena ->
        val exception = arena.allocate(ValueLayout.ADDRESS)
        JsTypedArray.JSObjectGetTypedArrayLength(ctx, ref, exception).also { checkException(exception) }
    }

    fun typedArrayByteLength(): Long = confined { arena ->
        val exception = arena.allocate(ValueLayout.ADDRESS)
        JsTypedArray.JSObjectGetTypedArrayByteLength(ctx, ref, exception).also { checkException(exception) }
    }

    fun typedArrayByteOffset(): Long = confined { arena ->
        val exception = arena.allocate(ValueLayout.ADDRESS)
        JsTypedArray.JSObjectGetTypedArrayByteOffset(ctx, ref, exception).also { checkException(exception) }
    }

    fun typedArrayBuffer(): JSObject? {
        val raw = confined { arena ->
            val exception = arena.allocate(ValueLayout.ADDRESS)
            JsTypedArray.JSObjectGetTypedArrayBuffer(ctx, ref, exception).also { checkException(exception) }
        }
        // A NULL buffer handle becomes Kotlin null instead of a wrapped object.
        return if (raw.isNull) null else context.wrapObject(raw)
    }

    fun arrayBufferBytesPtr(): MemorySegment = confined { arena ->
        val exception = arena.allocate(ValueLayout.ADDRESS)
        JsTypedArray.JSObjectGetArrayBufferBytesPtr(ctx, ref, exception).also { checkException(exception) }
    }

    fun arrayBufferByteLength(): Long = confined { arena ->
        val exception = arena.allocate(ValueLayout.ADDRESS)
        JsTypedArray.JSObjectGetArrayBufferByteLength(ctx, ref, exception).also { checkException(exception) }
    }

    fun readBytes(): ByteArray {
        val range = byteRange()
        // An empty byte range is NULL with size 0, so an empty array is returned without reading
        // native memory.
        return if (range.byteSize() == 0L) ByteArray(0) else range.toArray(ValueLayout.JAVA_BYTE)
    }

    fun writeBytes(source: ByteArray, offset: Long = 0L) {
        val range = byteRange()
        // Bounds are checked against the viewed range only. For example, a range of 8 bytes
        // accepts 3 bytes at offset 5 but rejects them at offset 6. When the range is empty, any
        // non-empty write is rejected.
        if (offset < 0 || offset + source.size > range.byteSize()) {
            throw IndexOutOfBoundsException(
                "Writing ${source.size} bytes at $offset exceeds the ${range.byteSize()} available bytes"
            )
        }
        // Copies `source.size` bytes into the range, starting at `offset`.
        if (source.isNotEmpty()) MemorySegment.copy(source, 0, range, ValueLayout.JAVA_BYTE, offset, source.size)
    }

    // Native view of the bytes backing this Array Buffer or Typed Array; NULL when empty.
    private fun byteRange(): MemorySegment {
        val base: MemorySegment
        val length: Long
        val offset: Long
        // An Array Buffer is read from its own start. Any other typed-array kind goes through its
        // backing buffer's base address, plus the view's own byte offset and byte length.
        when (getTypedArrayType()) {
            JSTypedArrayType.ARRAY_BUFFER -> {
                base = arrayBufferBytesPtr()
                length = arrayBufferByteLength()
                offset = 0L
            }
            JSTypedArrayType.NONE -> error("The object is neither a Typed Array nor an Array Buffer")
            else -> {
                val buffer = typedArrayBuffer() ?: error("The Typed Array has no buffer")
                base = buffer.arrayBufferBytesPtr()
                length = typedArrayByteLength()
                offset = typedArrayByteOffset()
            }
        }
        // For example, a view with byte offset 4 and byte length 8 gives a segment starting 4
        // bytes after the buffer base and spanning 8 bytes. A length of 0 or a NULL base yields
        // NULL.
        return if (length == 0L || base.isNull) MemorySegment.NULL
        else MemorySegment.ofAddress(base.address() + offset).reinterpret(length)
    }
}
