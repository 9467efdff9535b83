/*
 * Wraps a native JavaScript context handle and exposes script evaluation, syntax checks and
 * factories for primitives, objects, arrays, dates, errors, regular expressions, functions,
 * promises and typed arrays. Every native call that can raise passes a one-slot address buffer as
 * an out-parameter, and a non-null pointer read back from it becomes a thrown JSException.
 * Temporary native strings are created per call and released in finally blocks in reverse order of
 * creation. Results go through wrap, wrapObject or wrapPrimitive, which feed track, so while a
 * scoped block is open each new value is protected from collection and recorded until that block
 * exits.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.raw.JsBase
import gg.quavitia.ultralight.internal.raw.JsContext
import gg.quavitia.ultralight.internal.raw.JsObject
import gg.quavitia.ultralight.internal.raw.JsString
import gg.quavitia.ultralight.internal.raw.JsTypedArray
import gg.quavitia.ultralight.internal.raw.JsValue

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.time.Instant

/**
 * Equality and hashing use only the native address in ref, so separate wrappers around the same
 * context pointer compare equal.
 */
public open class JSContext(public val ref: MemorySegment) {
    /**
     * Number of scoped blocks currently open; track protects values only while this is above zero.
     */
    private var scopeDepth: Int = 0
    /**
     * Created on the first scoped call and reused afterwards; it holds every value protected by
     * the open scopes, with each scope owning the tail past its own start mark.
     */
    private var scopeValues: ArrayList<JSValue>? = null

    public val globalObject: JSObject get() = wrapObject(JsContext.JSContextGetGlobalObject(ref))

    public fun getGroup(): JSContextGroup = JSContextGroup(JsContext.JSContextGetGroup(ref), owned = false)

    public fun getGlobalContext(): JSGlobalContext = JSGlobalContext(JsContext.JSContextGetGlobalContext(ref), owned = false)

    public fun evaluate(
        script: String,
        sourceURL: String? = null,
        startingLineNumber: Int = 1,
        thisObject: JSObject? = null,
    ): JSValue {
        // The script string is released in the outer finally, after the URL string, so both are
        // freed even if evaluation throws.
        val scriptRef = newJSString(script)
        try {
            // With no source URL a NULL pointer is passed instead of a string, which is why the
            // release below is guarded by the same null check.
            val urlRef = sourceURL?.let(::newJSString) ?: MemorySegment.NULL
            try {
                // The confined arena supplies the exception slot; it is zero-filled on allocation,
                // so a NULL read back means the script did not throw.
                return Arena.ofConfined().use { arena ->
                    val out = arena.allocate(ValueLayout.ADDRESS)
                    val result = JsBase.JSEvaluateScript(
                        ref,
                        scriptRef,
                        thisObject?.ref ?: MemorySegment.NULL,
                        urlRef,
                        startingLineNumber,
                        out,
                    )
                    val raised = out.get(ValueLayout.ADDRESS, 0)
                    // The exception value is wrapped before the throw, so it is tracked like any
                    // other result when a scope is open.
                    if (!raised.isNull) throw JSException(wrap(raised))
                    wrap(result)
                }
            } finally {
                if (sourceURL != null) JsString.JSStringRelease(urlRef)
            }
        } finally {
            JsString.JSStringRelease(scriptRef)
        }
    }

    public fun checkSyntax(script: String, sourceURL: String? = null, startingLineNumber: Int = 1): Boolean {
        val scriptRef = newJSString(script)
        try {
            val urlRef = sourceURL?.let(::newJSString) ?: MemorySegment.NULL
            try {
                // Passes NULL for the exception slot, so any syntax error detail is dropped and
                // only the Boolean verdict comes back.
                return JsBase.JSCheckScriptSyntax(ref, scriptRef, urlRef, startingLineNumber, MemorySegment.NULL)
            } finally {
                if (sourceURL != null) JsString.JSStringRelease(urlRef)
            }
        } finally {
            JsString.JSStringRelease(scriptRef)
        }
    }

    /**
     * Returns the engine's syntax-error value, or null when the script parses; it is the detailed
     * form of checkSyntax.
     */
    public fun syntaxError(script: String, sourceURL: String? = null, startingLineNumber: Int = 1): JSValue? =
        Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.ADDRESS)
            val scriptRef = newJSString(script)
            try {
                val urlRef = sourceURL?.let(::newJSString) ?: MemorySegment.NULL
                try {
                    JsBase.JSCheckScriptSyntax(ref, scriptRef, urlRef, startingLineNumber, out)
                } finally {
                    if (sourceURL != null) JsString.JSStringRelease(urlRef)
                }
            } finally {
                JsString.JSStringRelease(scriptRef)
            }
            // The slot is read after both strings are released but while the arena is still open,
            // since out belongs to that arena.
            out.get(ValueLayout.ADDRESS, 0).takeUnless { it.isNull }?.let { wrap(it) }
        }

    public fun garbageCollect(): Unit = JsBase.JSGarbageCollect(ref)

    // Values wrapped while a scope is open stay protected until that scope ends; the result stays
    // protected until the enclosing scope ends.
    public fun <R> scoped(block: () -> R): R {
        // The list is created before scopeDepth is raised, which is what lets track use a non-null
        // assertion on it.
        val values = scopeValues ?: ArrayList<JSValue>().also { scopeValues = it }
        // Start mark of this scope; values below it belong to enclosing scopes and are left alone.
        val mark = values.size
        scopeDepth++
        return try {
            block()
        } finally {
            scopeDepth--
            for (index in values.indices.reversed()) {
                if (index >= mark) JsValue.JSValueUnprotect(ref, values[index].ref)
            }
            // Clearing the sub-list view truncates the backing list in place, so the enclosing
            // scope sees its own size again.
            values.subList(mark, values.size).clear()
        }.also { result ->
            // A value handed out of a nested scope passes to the enclosing one, which protects it
            // from here on.
            if (result is JSValue) track(result)
            if (result is List<*>) result.forEach { if (it is JSValue) track(it) }
        }
    }

    /**
     * Identity pass-through outside any scope; inside one it protects the native value and records
     * it so the matching scoped exit can unprotect it.
     */
    internal fun <T : JSValue> track(value: T): T {
        if (scopeDepth > 0) {
            JsValue.JSValueProtect(ref, value.ref)
            scopeValues!!.add(value)
        }
        return value
    }

    /**
     * Asks the engine whether the value is an object so callers get a JSObject when member access
     * makes sense, and a plain JSValue otherwise.
     */
    internal fun wrap(valueRef: MemorySegment): JSValue =
        track(
            if (JsValue.JSValueIsObject(ref, valueRef)) JSObject(this, valueRef)
            else JSValue(this, valueRef),
        )

    /**
     * Skips the object test because the caller already knows the reference is an object.
     */
    internal fun wrapObject(objectRef: MemorySegment): JSObject =
        track(JSObject(this, objectRef))

    /**
     * Used for values that are known not to be objects, again skipping the engine's type check.
     */
    private fun wrapPrimitive(valueRef: MemorySegment): JSValue = track(JSValue(this, valueRef))

    public fun undefined(): JSValue = wrapPrimitive(JsValue.JSValueMakeUndefined(ref))

    public fun nullValue(): JSValue = wrapPrimitive(JsValue.JSValueMakeNull(ref))

    public fun value(value: Boolean): JSValue = wrapPrimitive(JsValue.JSValueMakeBoolean(ref, value))

    public fun value(value: Double): JSValue = wrapPrimitive(JsValue.JSValueMakeNumber(ref, value))

    /**
     * Int values are widened to Double, since JavaScript numbers are doubles; every Int converts
     * exactly.
     */
    public fun value(value: Int): JSValue = value(value.toDouble())

    /**
     * Longs above 2^53 lose precision in this conversion, for example 9007199254740993 becomes
     * 9007199254740992.
     */
    public fun value(value: Long): JSValue = value(value.toDouble())

    public fun value(value: String): JSValue {
        // The temporary native string is released once the JS value has been made, whether or not
        // wrapping throws.
        val stringRef = newJSString(value)
        return try {
            wrapPrimitive(JsValue.JSValueMakeString(ref, stringRef))
        } finally {
            JsString.JSStringRelease(stringRef)
        }
    }

    public fun symbol(description: String? = null): JSValue {
        // A missing description is passed as NULL rather than as an empty string.
        if (description == null) {
            return wrapPrimitive(JsValue.JSValueMakeSymbol(ref, MemorySegment.NULL))
        }
        val descriptionRef = newJSString(description)
        return try {
            wrapPrimitive(JsValue.JSValueMakeSymbol(ref, descriptionRef))
        } finally {
            JsString.JSStringRelease(descriptionRef)
        }
    }

    /**
     * Parses JSON in this context; a NULL result from the engine becomes a Kotlin null instead of
     * an exception.
     */
    public fun fromJson(json: String): JSValue? {
        val jsonRef = newJSString(json)
        return try {
            val result = JsValue.JSValueMakeFromJSONString(ref, jsonRef)
            if (result.isNull) null else wrap(result)
        } finally {
            JsString.JSStringRelease(jsonRef)
        }
    }

    /**
     * Starts the conversion at depth 0 inside its own scope, so intermediate values made during
     * conversion are unprotected on return.
     */
    public fun toJS(value: Any?): JSValue = scoped { convertToJS(value, 0) }

    public fun makeObject(): JSObject =
        wrapObject(JsObject.JSObjectMake(ref, MemorySegment.NULL, MemorySegment.NULL))

    /**
     * Each item is converted with toJS and packed into a native array of value pointers for a
     * single engine call.
     */
    public fun makeArray(items: Iterable<Any?> = emptyList()): JSObject = scoped {
        val convertedItems = items.map { toJS(it) }
        // With no items, NULL is passed as the values pointer along with a count of 0.
        val objectRef = if (convertedItems.isEmpty()) {
            Arena.ofConfined().use { arena ->
                val out = arena.allocate(ValueLayout.ADDRESS)
                val result = JsObject.JSObjectMakeArray(ref, convertedItems.size.toLong(), MemorySegment.NULL, out)
                val raised = out.get(ValueLayout.ADDRESS, 0)
                if (!raised.isNull) throw JSException(wrap(raised))
                result
            }
        } else {
            Arena.ofConfined().use { arena ->
                val valuesRef = arena.allocate(ValueLayout.ADDRESS.byteSize() * convertedItems.size, ValueLayout.ADDRESS.byteAlignment())
                convertedItems.forEachIndexed { index, value ->
                    valuesRef.setAtIndex(ValueLayout.ADDRESS, index.toLong(), value.ref)
                }
                // The exception slot lives in its own arena nested inside the values arena, so
                // both stay valid for the call and are freed right after it.
                Arena.ofConfined().use { exceptionArena ->
                    val out = exceptionArena.allocate(ValueLayout.ADDRESS)
                    val result = JsObject.JSObjectMakeArray(ref, convertedItems.size.toLong(), valuesRef, out)
                    val raised = out.get(ValueLayout.ADDRESS, 0)
                    if (!raised.isNull) throw JSException(wrap(raised))
                    result
                }
            }
        }
        wrapObject(objectRef)
    }

    /**
     * Arguments are converted with toJS and passed to the engine as if to the Date constructor, so
     * the same conversions and packing as makeArray apply.
     */
    public fun makeDate(vararg arguments: Any?): JSObject = scoped {
        val convertedArguments = arguments.map { toJS(it) }
        val objectRef = if (convertedArguments.isEmpty()) {
            Arena.ofConfined().use { arena ->
                val out = arena.allocate(ValueLayout.ADDRESS)
                val result = JsObject.JSObjectMakeDate(ref, convertedArguments.size.toLong(), MemorySegment.NULL, out)
                val raised = out.get(ValueLayout.ADDRESS, 0)
                if (!raised.isNull) throw JSException(wrap(raised))
                result
            }
        } else {
            Arena.ofConfined().use { arena ->
                val valuesRef = arena.allocate(ValueLayout.ADDRESS.byteSize() * convertedArguments.size, ValueLayout.ADDRESS.byteAlignment())
                convertedArguments.forEachIndexed { index, value ->
                    valuesRef.setAtIndex(ValueLayout.ADDRESS, index.toLong(), value.ref)
                }
                Arena.ofConfined().use { exceptionArena ->
                    val out = exceptionArena.allocate(ValueLayout.ADDRESS)
                    val result = JsObject.JSObjectMakeDate(ref, convertedArguments.size.toLong(), valuesRef, out)
                    val raised = out.get(ValueLayout.ADDRESS, 0)
                    if (!raised.isNull) throw JSException(wrap(raised))
                    result
                }
            }
        }
        wrapObject(objectRef)
    }

    /**
     * Passes epoch milliseconds as a single number argument; for example Instant.ofEpochSecond(1)
     * becomes makeDate(1000L).
     */
    public fun makeDate(instant: Instant): JSObject = makeDate(instant.toEpochMilli())

    /**
     * Builds an Error from one converted string argument, the message, using the same native
     * packing and exception check as makeArray.
     */
    public fun makeError(message: String): JSObject = scoped {
        val values = listOf(value(message))
        val objectRef = if (values.isEmpty()) {
            Arena.ofConfined().use { arena ->
                val out = arena.allocate(ValueLayout.ADDRESS)
                val result = JsObject.JSObjectMakeError(ref, values.size.toLong(), MemorySegment.NULL, out)
                val raised = out.get(ValueLayout.ADDRESS, 0)
                if (!raised.isNull) throw JSException(wrap(raised))
                result
            }
        } else {
            Arena.ofConfined().use { arena ->
                val valuesRef = arena.allocate(ValueLayout.ADDRESS.byteSize() * values.size, ValueLayout.ADDRESS.byteAlignment())
                values.forEachIndexed { index, value ->
                    valuesRef.setAtIndex(ValueLayout.ADDRESS, index.toLong(), value.ref)
                }
                Arena.ofConfined().use { exceptionArena ->
                    val out = exceptionArena.allocate(ValueLayout.ADDRESS)
                    val result = JsObject.JSObjectMakeError(ref, values.size.toLong(), valuesRef, out)
                    val raised = out.get(ValueLayout.ADDRESS, 0)
                    if (!raised.isNull) throw JSException(wrap(raised))
                    result
                }
            }
        }
        wrapObject(objectRef)
    }

    public fun makeRegExp(pattern: String, flags: String? = null): JSObject = scoped {
        // The pattern is always the first argument; flags are added as a second argument only when
        // given, so the engine sees one or two arguments.
        val values = if (flags == null) listOf(value(pattern)) else listOf(value(pattern), value(flags))
        val objectRef = if (values.isEmpty()) {
            Arena.ofConfined().use { arena ->
                val out = arena.allocate(ValueLayout.ADDRESS)
                val result = JsObject.JSObjectMakeRegExp(ref, values.size.toLong(), MemorySegment.NULL, out)
                val raised = out.get(ValueLayout.ADDRESS, 0)
                if (!raised.isNull) throw JSException(wrap(raised))
                result
            }
        } else {
            Arena.ofConfined().use { arena ->
                val valuesRef = arena.allocate(ValueLayout.ADDRESS.byteSize() * values.size, ValueLayout.ADDRESS.byteAlignment())
                values.forEachIndexed { index, value ->
                    valuesRef.setAtIndex(ValueLayout.ADDRESS, index.toLong(), value.ref)
                }
                Arena.ofConfined().use { exceptionArena ->
                    val out = exceptionArena.allocate(ValueLayout.ADDRESS)
                    val result = JsObject.JSObjectMakeRegExp(ref, values.size.toLong(), valuesRef, out)
                    val raised = out.get(ValueLayout.ADDRESS, 0)
                    if (!raised.isNull) throw JSException(wrap(raised))
                    result
                }
            }
        }
        wrapObject(objectRef)
    }

    /**
     * Compiles a function from source text: parameter names, optional name, body and optional
     * source URL are turned into native strings that are released in the reverse order of
     * creation.
     */
    public fun makeFunction(
        name: String?,
        parameterNames: List<String>,
        body: String,
        sourceURL: String? = null,
        startingLineNumber: Int = 1,
    ): JSObject {
        // All parameter strings are made first and released together in the outermost finally,
        // after the name, body and URL strings.
        val parameterRefs = parameterNames.map { newJSString(it) }
        return try {
            val nameRef = name?.let(::newJSString) ?: MemorySegment.NULL
            try {
                val bodyRef = newJSString(body)
                try {
                    val urlRef = sourceURL?.let(::newJSString) ?: MemorySegment.NULL
                    try {
                        // The parameter array holds one pointer per name; when there are no names
                        // it is replaced by NULL in the call below.
                        val objectRef = Arena.ofConfined().use { arena ->
                            val parameters = arena.allocate(
                                ValueLayout.ADDRESS.byteSize() * parameterRefs.size,
                                ValueLayout.ADDRESS.byteAlignment(),
                            )
                            parameterRefs.forEachIndexed { index, parameterRef ->
                                parameters.setAtIndex(ValueLayout.ADDRESS, index.toLong(), parameterRef)
                            }
                            Arena.ofConfined().use { exceptionArena ->
                                val out = exceptionArena.allocate(ValueLayout.ADDRESS)
                                val result = JsObject.JSObjectMakeFunction(
                                    ref,
                                    nameRef,
                                    parameterRefs.size,
                                    if (parameterRefs.isEmpty()) MemorySegment.NULL else parameters,
                                    bodyRef,
                                    urlRef,
                                    startingLineNumber,
                                    out,
                                )
                                val raised = out.get(ValueLayout.ADDRESS, 0)
                                if (!raised.isNull) throw JSException(wrap(raised))
                                result
                            }
                        }
                        wrapObject(objectRef)
                    } finally {
                        if (sourceURL != null) JsString.JSStringRelease(urlRef)
                    }
                } finally {
                    JsString.JSStringRelease(bodyRef)
                }
            } finally {
                if (name != null) JsString.JSStringRelease(nameRef)
            }
        } finally {
            parameterRefs.forEach { JsString.JSStringRelease(it) }
        }
    }

    /**
     * Wraps a Kotlin lambda as a callable JS function through createHostFunction, passing the
     * lambda with null as the second record field.
     */
    public fun makeFunction(
        name: String? = null,
        body: JSObject.(JSArguments) -> Any?,
    ): JSObject = createHostFunction(
        js = this,
        name = name,
        record = HostFunctionRecord(body, null),
    )

    /**
     * Like makeFunction, except the construct lambda fills both fields of the record passed to
     * createHostFunction.
     */
    public fun makeConstructor(
        name: String? = null,
        construct: JSObject.(JSArguments) -> JSObject,
    ): JSObject = createHostFunction(
        js = this,
        name = name,
        record = HostFunctionRecord(construct, construct),
    )

    /**
     * The engine writes the resolve and reject function pointers into two address slots, which are
     * read back once the call returns without an exception.
     */
    public fun makeDeferredPromise(): JSDeferredPromise = Arena.ofConfined().use { arena ->
        val resolve = arena.allocate(ValueLayout.ADDRESS)
        val reject = arena.allocate(ValueLayout.ADDRESS)
        val promiseRef = Arena.ofConfined().use { exceptionArena ->
            val out = exceptionArena.allocate(ValueLayout.ADDRESS)
            val result = JsObject.JSObjectMakeDeferredPromise(ref, resolve, reject, out)
            val raised = out.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(wrap(raised))
            result
        }
        // All three objects are built directly instead of through wrapObject, so none of them is
        // added to an open scope.
        JSDeferredPromise(
            promise = JSObject(this, promiseRef),
            resolveFunction = JSObject(this, resolve.get(ValueLayout.ADDRESS, 0)),
            rejectFunction = JSObject(this, reject.get(ValueLayout.ADDRESS, 0)),
        )
    }

    /**
     * Each makeTypedArray overload uses the same exception-slot check and then typedArrayResult,
     * which rejects a NULL result with IllegalArgumentException.
     */
    public fun makeTypedArray(arrayType: JSTypedArrayType, length: Long): JSObject {
        val objectRef = Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.ADDRESS)
            val result = JsTypedArray.JSObjectMakeTypedArray(ref, arrayType.value, length, out)
            val raised = out.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(wrap(raised))
            result
        }
        return objectRef.typedArrayResult(arrayType)
    }

    public fun makeTypedArray(arrayType: JSTypedArrayType, buffer: JSObject): JSObject {
        val objectRef = Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.ADDRESS)
            val result = JsTypedArray.JSObjectMakeTypedArrayWithArrayBuffer(ref, arrayType.value, buffer.ref, out)
            val raised = out.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(wrap(raised))
            result
        }
        return objectRef.typedArrayResult(arrayType)
    }

    public fun makeTypedArray(arrayType: JSTypedArrayType, buffer: JSObject, byteOffset: Long, length: Long): JSObject {
        val objectRef = Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.ADDRESS)
            val result = JsTypedArray.JSObjectMakeTypedArrayWithArrayBufferAndOffset(
                ref,
                arrayType.value,
                buffer.ref,
                byteOffset,
                length,
                out,
            )
            val raised = out.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(wrap(raised))
            result
        }
        return objectRef.typedArrayResult(arrayType)
    }

    public fun makeTypedArrayNoCopy(
        arrayType: JSTypedArrayType,
        bytes: MemorySegment,
        deallocator: (() -> Unit)? = null,
    ): JSObject {
        // The engine keeps the raw address of bytes, so only native memory is accepted;
        // heap-backed segments fail here.
        require(bytes.isNative) { "bytes must be native memory" }
        // The deallocator is registered under a token, and the stub plus token are given to the
        // engine as the deallocation callback and its context.
        val token = HostRegistry.token(DeallocatorRecord(deallocator))
        val objectRef = Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.ADDRESS)
            val result = JsTypedArray.JSObjectMakeTypedArrayWithBytesNoCopy(
                ref,
                arrayType.value,
                bytes,
                bytes.byteSize(),
                DeallocatorStubs.stub,
                token,
                out,
            )
            val raised = out.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(wrap(raised))
            result
        }
        return objectRef.typedArrayResult(arrayType)
    }

    public fun makeArrayBufferNoCopy(bytes: MemorySegment, deallocator: (() -> Unit)? = null): JSObject {
        require(bytes.isNative) { "bytes must be native memory" }
        val token = HostRegistry.token(DeallocatorRecord(deallocator))
        val objectRef = Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.ADDRESS)
            val result = JsTypedArray.JSObjectMakeArrayBufferWithBytesNoCopy(
                ref,
                bytes,
                bytes.byteSize(),
                DeallocatorStubs.stub,
                token,
                out,
            )
            val raised = out.get(ValueLayout.ADDRESS, 0)
            if (!raised.isNull) throw JSException(wrap(raised))
            result
        }
        // Unlike typed arrays, a NULL buffer here raises IllegalStateException through check.
        check(!objectRef.isNull) { "The Array Buffer could not be created" }
        return wrapObject(objectRef)
    }

    /**
     * Builds a Uint8Array of the requested length and returns its underlying buffer; the scope
     * unprotects the temporary typed array on exit.
     */
    public fun makeArrayBuffer(byteLength: Long): JSObject = scoped {
        makeTypedArray(JSTypedArrayType.UINT8_ARRAY, byteLength).typedArrayBuffer()
            ?: error("The Typed Array has no buffer")
    }

    public fun makeArrayBuffer(bytes: ByteArray): JSObject = scoped {
        // The byte length is taken from the array size, and the contents are copied in after the
        // buffer exists.
        val buffer = makeArrayBuffer(bytes.size.toLong())
        buffer.writeBytes(bytes)
        buffer
    }

    public fun makeUint8Array(bytes: ByteArray): JSObject = scoped {
        // Sized to the byte array so that writeBytes copies every element into the new array.
        val array = makeTypedArray(JSTypedArrayType.UINT8_ARRAY, bytes.size.toLong())
        array.writeBytes(bytes)
        array
    }

    /**
     * Shared tail of the makeTypedArray variants; the type is put into the error message so a
     * rejected type can be identified.
     */
    private fun MemorySegment.typedArrayResult(arrayType: JSTypedArrayType): JSObject {
        require(!isNull) { "Cannot create a typed array of type $arrayType" }
        return wrapObject(this)
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is JSContext && other.ref.address() == ref.address())

    override fun hashCode(): Int = ref.address().hashCode()

    /**
     * Uses the runtime class name, so a subclass prints its own name; a context at address 0x7f00
     * prints as JSContext(0x7f00).
     */
    override fun toString(): String = "${this::class.simpleName}(0x${ref.address().toString(16)})"
}
