/*
 * Exposes the JavaScriptCore object C API to Kotlin as thin wrappers. Each wrapper forwards its
 * arguments unchanged through one downcall MethodHandle and casts the result to the Kotlin type
 * that handle returns. The handles are private properties of the object, so Kotlin builds all of
 * them, in declaration order, during the object's one-time initialization on first access, before
 * any wrapper can run. Each handle's FunctionDescriptor fixes the C signature: pointers map to
 * ADDRESS, size_t counts to JAVA_LONG, unsigned and int to JAVA_INT, and bool to JAVA_BOOLEAN.
 * Because the calls go through invokeExact, each wrapper's Kotlin parameter types must stay in
 * step with its descriptor.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * Raw FFM bindings for the JavaScriptCore JSObject
 * group: class definition lifecycle (`JSClassCreate` and friends), object construction (`JSObjectMake*`),
 * property access, private data, the function/constructor intrinsics, and property-name arrays.
 *
 * Values and objects exchange as opaque `JSValueRef`/`JSObjectRef`/`JSContextRef` [MemorySegment]s.
 *
 * Vararg parameters (`arguments`, `parameterNames`) are raw `const JSValueRef *` / `const JSStringRef *`
 * segments. This is a raw binding layer: preconditions (live scope, valid refs, an initialized library) are
 * the caller's responsibility.
 */
internal object JsObject {
    // ---- class definition lifecycle ----

    /** Creates a `JSClassRef` from a `JSClassDefinition` segment. */
    fun JSClassCreate(definition: MemorySegment): MemorySegment = h_JSClassCreate.invokeExact(definition) as MemorySegment

    /** Retains a `JSClassRef`, returning the same pointer. */
    fun JSClassRetain(jsClass: MemorySegment): MemorySegment = h_JSClassRetain.invokeExact(jsClass) as MemorySegment

    /** Releases a `JSClassRef`. */
    fun JSClassRelease(jsClass: MemorySegment) {
        // Each JSClassCreate or JSClassRetain of a class is balanced by one release here; the
        // handle is declared with ofVoid, so no value comes back.
        h_JSClassRelease.invokeExact(jsClass)
    }

    // ---- construction ----

    /** Creates a `JSObjectRef` of the given `JSClassRef` with an optional private data segment. */
    fun JSObjectMake(ctx: MemorySegment, jsClass: MemorySegment, data: MemorySegment): MemorySegment =
        h_JSObjectMake.invokeExact(ctx, jsClass, data) as MemorySegment

    /** Creates a `JSObjectRef` for a native callback function. */
    fun JSObjectMakeFunctionWithCallback(
        ctx: MemorySegment,
        name: MemorySegment,
        callAsFunction: MemorySegment,
    ): MemorySegment = h_JSObjectMakeFunctionWithCallback.invokeExact(ctx, name, callAsFunction) as MemorySegment

    /** Creates a `JSObjectRef` constructor bound to an optional `JSClassRef` and constructor callback. */
    fun JSObjectMakeConstructor(
        ctx: MemorySegment,
        jsClass: MemorySegment,
        callAsConstructor: MemorySegment,
    ): MemorySegment = h_JSObjectMakeConstructor.invokeExact(ctx, jsClass, callAsConstructor) as MemorySegment

    /** Creates a `JSObjectRef` array from [argumentCount] `JSValueRef`s in [arguments]. */
    fun JSObjectMakeArray(
        ctx: MemorySegment,
        argumentCount: Long,
        arguments: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectMakeArray.invokeExact(ctx, argumentCount, arguments, exception) as MemorySegment

    /** Creates a `JSObjectRef` date from [argumentCount] `JSValueRef` arguments. */
    fun JSObjectMakeDate(
        ctx: MemorySegment,
        argumentCount: Long,
        arguments: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectMakeDate.invokeExact(ctx, argumentCount, arguments, exception) as MemorySegment

    /** Creates a `JSObjectRef` error from [argumentCount] `JSValueRef` arguments. */
    fun JSObjectMakeError(
        ctx: MemorySegment,
        argumentCount: Long,
        arguments: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectMakeError.invokeExact(ctx, argumentCount, arguments, exception) as MemorySegment

    /** Creates a `JSObjectRef` regular expression from [argumentCount] `JSValueRef` arguments. */
    fun JSObjectMakeRegExp(
        ctx: MemorySegment,
        argumentCount: Long,
        arguments: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectMakeRegExp.invokeExact(ctx, argumentCount, arguments, exception) as MemorySegment

    /** Creates a promise object along with its resolve and reject `JSObjectRef`s. */
    fun JSObjectMakeDeferredPromise(
        ctx: MemorySegment,
        resolve: MemorySegment,
        reject: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectMakeDeferredPromise.invokeExact(ctx, resolve, reject, exception) as MemorySegment

    /**
     * Creates a `JSObjectRef` function that compiles its body from the given parameter names and source.
     * [parameterCount] is the `unsigned` width of the C parameter; [startingLineNumber] is `int`.
     */
    fun JSObjectMakeFunction(
        ctx: MemorySegment,
        name: MemorySegment,
        parameterCount: Int,
        parameterNames: MemorySegment,
        body: MemorySegment,
        sourceURL: MemorySegment,
        startingLineNumber: Int,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectMakeFunction.invokeExact(
        ctx, name, parameterCount, parameterNames, body, sourceURL, startingLineNumber, exception,
    ) as MemorySegment

    // ---- prototypes ----

    fun JSObjectGetPrototype(ctx: MemorySegment, object_: MemorySegment): MemorySegment =
        h_JSObjectGetPrototype.invokeExact(ctx, object_) as MemorySegment

    /**
     * The prototype goes in as a plain JSValueRef, so it may be an object or the JavaScript null
     * value, and there is no exception out-pointer, unlike the property setters below.
     */
    fun JSObjectSetPrototype(ctx: MemorySegment, object_: MemorySegment, value: MemorySegment) {
        // The object and value are passed in the same order the wrapper receives them, after the
        // context.
        h_JSObjectSetPrototype.invokeExact(ctx, object_, value)
    }

    // ---- property access (JSString-keyed) ----

    fun JSObjectHasProperty(ctx: MemorySegment, object_: MemorySegment, propertyName: MemorySegment): Boolean =
        h_JSObjectHasProperty.invokeExact(ctx, object_, propertyName) as Boolean

    /**
     * When JavaScript throws during the lookup, JavaScriptCore stores the thrown value through
     * exception if that is a non-NULL pointer to a JSValueRef slot; pass MemorySegment.NULL to
     * discard it.
     */
    fun JSObjectGetProperty(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyName: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectGetProperty.invokeExact(ctx, object_, propertyName, exception) as MemorySegment

    /** [attributes] is `unsigned` (`kJSPropertyAttributeNone` and the documented flag combinations). */
    fun JSObjectSetProperty(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyName: MemorySegment,
        value: MemorySegment,
        attributes: Int,
        exception: MemorySegment,
    ) {
        // attributes reaches C with its bits unchanged, so flag values are combined with `or`
        // before the call.
        h_JSObjectSetProperty.invokeExact(ctx, object_, propertyName, value, attributes, exception)
    }

    /**
     * The Boolean result reports whether the delete succeeded, and a thrown value lands in
     * exception as for the getter.
     */
    fun JSObjectDeleteProperty(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyName: MemorySegment,
        exception: MemorySegment,
    ): Boolean = h_JSObjectDeleteProperty.invokeExact(ctx, object_, propertyName, exception) as Boolean

    // ---- property access (JSValue-keyed, the *ForKey family) ----

    fun JSObjectHasPropertyForKey(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyKey: MemorySegment,
        exception: MemorySegment,
    ): Boolean = h_JSObjectHasPropertyForKey.invokeExact(ctx, object_, propertyKey, exception) as Boolean

    /**
     * propertyKey is any JSValueRef, so numbers and symbols can key the lookup, not only
     * JSStrings; even the has-check of this family takes an exception pointer.
     */
    fun JSObjectGetPropertyForKey(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyKey: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectGetPropertyForKey.invokeExact(ctx, object_, propertyKey, exception) as MemorySegment

    /** [attributes] is `unsigned`, as for [JSObjectSetProperty]. */
    fun JSObjectSetPropertyForKey(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyKey: MemorySegment,
        value: MemorySegment,
        attributes: Int,
        exception: MemorySegment,
    ) {
        // The argument order matches the JSString-keyed setter, with the key given as a JSValueRef
        // instead of a JSStringRef.
        h_JSObjectSetPropertyForKey.invokeExact(ctx, object_, propertyKey, value, attributes, exception)
    }

    /**
     * Same result and exception rules as JSObjectDeleteProperty, keyed by a JSValueRef.
     */
    fun JSObjectDeletePropertyForKey(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyKey: MemorySegment,
        exception: MemorySegment,
    ): Boolean = h_JSObjectDeletePropertyForKey.invokeExact(ctx, object_, propertyKey, exception) as Boolean

    // ---- property access (unsigned-index-keyed, the *AtIndex family) ----

    /** [propertyIndex] is `unsigned`. */
    fun JSObjectGetPropertyAtIndex(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyIndex: Int,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectGetPropertyAtIndex.invokeExact(ctx, object_, propertyIndex, exception) as MemorySegment

    /** [propertyIndex] is `unsigned`. */
    fun JSObjectSetPropertyAtIndex(
        ctx: MemorySegment,
        object_: MemorySegment,
        propertyIndex: Int,
        value: MemorySegment,
        exception: MemorySegment,
    ) {
        // An unsigned index above Int.MAX_VALUE has to be passed as its two's-complement Int:
        // 3000000000 becomes -1294967296, which C reads back as 3000000000.
        h_JSObjectSetPropertyAtIndex.invokeExact(ctx, object_, propertyIndex, value, exception)
    }

    // ---- private data ----

    /** Returns the private data segment, or `NULL`. */
    fun JSObjectGetPrivate(object_: MemorySegment): MemorySegment =
        h_JSObjectGetPrivate.invokeExact(object_) as MemorySegment

    /** Sets the private data segment; returns whether the object accepted private data. */
    fun JSObjectSetPrivate(object_: MemorySegment, data: MemorySegment): Boolean =
        h_JSObjectSetPrivate.invokeExact(object_, data) as Boolean

    // ---- intrinsic invocation ----

    fun JSObjectIsFunction(ctx: MemorySegment, object_: MemorySegment): Boolean =
        h_JSObjectIsFunction.invokeExact(ctx, object_) as Boolean

    /**
     * thisObject may be NULL to run with the global object as this. argumentCount is a Long to
     * match the JAVA_LONG size_t layout, and arguments must point to that many consecutive
     * JSValueRef pointers; two arguments need 16 bytes on a 64-bit build.
     */
    fun JSObjectCallAsFunction(
        ctx: MemorySegment,
        object_: MemorySegment,
        thisObject: MemorySegment,
        argumentCount: Long,
        arguments: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectCallAsFunction.invokeExact(
        ctx, object_, thisObject, argumentCount, arguments, exception,
    ) as MemorySegment

    /**
     * Lets a caller test an object before handing it to JSObjectCallAsConstructor.
     */
    fun JSObjectIsConstructor(ctx: MemorySegment, object_: MemorySegment): Boolean =
        h_JSObjectIsConstructor.invokeExact(ctx, object_) as Boolean

    /**
     * Takes no this-object, unlike JSObjectCallAsFunction, but keeps the same count and
     * pointer-array contract for arguments.
     */
    fun JSObjectCallAsConstructor(
        ctx: MemorySegment,
        object_: MemorySegment,
        argumentCount: Long,
        arguments: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment = h_JSObjectCallAsConstructor.invokeExact(
        ctx, object_, argumentCount, arguments, exception,
    ) as MemorySegment

    // ---- property-name arrays ----

    fun JSObjectCopyPropertyNames(ctx: MemorySegment, object_: MemorySegment): MemorySegment =
        h_JSObjectCopyPropertyNames.invokeExact(ctx, object_) as MemorySegment

    /**
     * Returns the pointer it was given so the call can be chained, and every retain must be
     * balanced by one release.
     */
    fun JSPropertyNameArrayRetain(array: MemorySegment): MemorySegment =
        h_JSPropertyNameArrayRetain.invokeExact(array) as MemorySegment

    /**
     * The array from JSObjectCopyPropertyNames is owned by the caller and must be released when
     * done; names fetched from it stop being usable once the last reference is gone.
     */
    fun JSPropertyNameArrayRelease(array: MemorySegment) {
        // The handle is declared with ofVoid, so nothing is returned.
        h_JSPropertyNameArrayRelease.invokeExact(array)
    }

    /**
     * The size_t count comes back as a Long; valid indexes for the next call run from zero to the
     * count minus one.
     */
    fun JSPropertyNameArrayGetCount(array: MemorySegment): Long =
        h_JSPropertyNameArrayGetCount.invokeExact(array) as Long

    /**
     * The JSStringRef returned belongs to the array and stays usable only while the array is
     * retained; with a count of 3, indexes 0, 1 and 2 are valid.
     */
    fun JSPropertyNameArrayGetNameAtIndex(array: MemorySegment, index: Long): MemorySegment =
        h_JSPropertyNameArrayGetNameAtIndex.invokeExact(array, index) as MemorySegment

    /**
     * The accumulator is the one JavaScriptCore passes to a class's property-name callback, and
     * each name added here joins the names reported for that object.
     */
    fun JSPropertyNameAccumulatorAddName(accumulator: MemorySegment, propertyName: MemorySegment) {
        // The handle is declared with ofVoid, so nothing is returned.
        h_JSPropertyNameAccumulatorAddName.invokeExact(accumulator, propertyName)
    }

    // ---- downcall binding ----

    private val h_JSClassCreate: MethodHandle = Native.downcall(
        "JSClassCreate",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Pointer in, same pointer out, so both the return and the argument are ADDRESS.
     */
    private val h_JSClassRetain: MethodHandle = Native.downcall(
        "JSClassRetain",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * ofVoid because the C function returns nothing.
     */
    private val h_JSClassRelease: MethodHandle = Native.downcall(
        "JSClassRelease",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * The return layout comes first, then ctx, class and private data in the wrapper's order.
     */
    private val h_JSObjectMake: MethodHandle = Native.downcall(
        "JSObjectMake",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Three ADDRESS arguments: ctx, the JSStringRef name and the native callback pointer, for
     * which an FFM upcall stub's address can serve.
     */
    private val h_JSObjectMakeFunctionWithCallback: MethodHandle = Native.downcall(
        "JSObjectMakeFunctionWithCallback",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Same shape as the function-with-callback handle, with the class pointer in place of the
     * name.
     */
    private val h_JSObjectMakeConstructor: MethodHandle = Native.downcall(
        "JSObjectMakeConstructor",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * The count is JAVA_LONG because the C parameter is size_t; a Kotlin Int argument would not
     * match the exact type invokeExact checks.
     */
    private val h_JSObjectMakeArray: MethodHandle = Native.downcall(
        "JSObjectMakeArray",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Same layout as the array handle: ctx, size_t count, argument pointer array and exception
     * pointer.
     */
    private val h_JSObjectMakeDate: MethodHandle = Native.downcall(
        "JSObjectMakeDate",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Same layout as the array handle, so an error is built from the same count and pointer-array
     * pair.
     */
    private val h_JSObjectMakeError: MethodHandle = Native.downcall(
        "JSObjectMakeError",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Same layout as the array handle; the arguments array holds the JSValueRefs passed to the
     * RegExp constructor.
     */
    private val h_JSObjectMakeRegExp: MethodHandle = Native.downcall(
        "JSObjectMakeRegExp",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * resolve and reject are out-pointers: the caller supplies two writable address-sized slots
     * and reads the JSObjectRefs JavaScriptCore writes there after the call returns.
     */
    private val h_JSObjectMakeDeferredPromise: MethodHandle = Native.downcall(
        "JSObjectMakeDeferredPromise",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * One return layout followed by eight arguments. The two JAVA_INT slots are the unsigned
     * parameter count and the int starting line number, and parameterNames must point to that many
     * JSStringRef pointers.
     */
    private val h_JSObjectMakeFunction: MethodHandle = Native.downcall(
        "JSObjectMakeFunction",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * Returns the prototype as a JSValueRef, so callers cannot assume it is an object.
     */
    private val h_JSObjectGetPrototype: MethodHandle = Native.downcall(
        "JSObjectGetPrototype",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * ofVoid with three ADDRESS arguments: ctx, the object and the new prototype value.
     */
    private val h_JSObjectSetPrototype: MethodHandle = Native.downcall(
        "JSObjectSetPrototype",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * JAVA_BOOLEAN return read as a Kotlin Boolean, and only three arguments, since this check
     * takes no exception pointer.
     */
    private val h_JSObjectHasProperty: MethodHandle = Native.downcall(
        "JSObjectHasProperty",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Four ADDRESS arguments, the last being the optional exception out-pointer.
     */
    private val h_JSObjectGetProperty: MethodHandle = Native.downcall(
        "JSObjectGetProperty",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * The JAVA_INT attributes sit fifth, between the value and the exception pointer.
     */
    private val h_JSObjectSetProperty: MethodHandle = Native.downcall(
        "JSObjectSetProperty",
        FunctionDescriptor.ofVoid(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * JAVA_BOOLEAN return with the exception pointer fourth.
     */
    private val h_JSObjectDeleteProperty: MethodHandle = Native.downcall(
        "JSObjectDeleteProperty",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Unlike the JSString-keyed has-check, this handle carries an exception pointer as its fourth
     * argument.
     */
    private val h_JSObjectHasPropertyForKey: MethodHandle = Native.downcall(
        "JSObjectHasPropertyForKey",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Same layout as the JSString-keyed getter, with the key as a JSValueRef.
     */
    private val h_JSObjectGetPropertyForKey: MethodHandle = Native.downcall(
        "JSObjectGetPropertyForKey",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Mirrors the JSString-keyed setter layout, with JAVA_INT attributes fifth.
     */
    private val h_JSObjectSetPropertyForKey: MethodHandle = Native.downcall(
        "JSObjectSetPropertyForKey",
        FunctionDescriptor.ofVoid(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * JAVA_BOOLEAN return, matching the JSString-keyed delete.
     */
    private val h_JSObjectDeletePropertyForKey: MethodHandle = Native.downcall(
        "JSObjectDeletePropertyForKey",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * The index is JAVA_INT in third place, carrying the C unsigned value as a Kotlin Int.
     */
    private val h_JSObjectGetPropertyAtIndex: MethodHandle = Native.downcall(
        "JSObjectGetPropertyAtIndex",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * ofVoid, with the JAVA_INT index third and the value fourth.
     */
    private val h_JSObjectSetPropertyAtIndex: MethodHandle = Native.downcall(
        "JSObjectSetPropertyAtIndex",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Takes no context. The returned segment has zero length, so the data it points to can only be
     * read after reinterpret gives it a real size.
     */
    private val h_JSObjectGetPrivate: MethodHandle = Native.downcall(
        "JSObjectGetPrivate",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Returns JAVA_BOOLEAN, which is false when the object cannot hold private data.
     */
    private val h_JSObjectSetPrivate: MethodHandle = Native.downcall(
        "JSObjectSetPrivate",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * JAVA_BOOLEAN return taking only ctx and the object.
     */
    private val h_JSObjectIsFunction: MethodHandle = Native.downcall(
        "JSObjectIsFunction",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Six arguments, with the size_t count fourth after ctx, the object and thisObject.
     */
    private val h_JSObjectCallAsFunction: MethodHandle = Native.downcall(
        "JSObjectCallAsFunction",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * Same shape as the function check.
     */
    private val h_JSObjectIsConstructor: MethodHandle = Native.downcall(
        "JSObjectIsConstructor",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Five arguments: ctx, object, size_t count, argument array and exception pointer, with no
     * slot for this.
     */
    private val h_JSObjectCallAsConstructor: MethodHandle = Native.downcall(
        "JSObjectCallAsConstructor",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Returns a JSPropertyNameArrayRef that the caller owns and must later release.
     */
    private val h_JSObjectCopyPropertyNames: MethodHandle = Native.downcall(
        "JSObjectCopyPropertyNames",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Pointer in, same pointer out, like the class retain handle.
     */
    private val h_JSPropertyNameArrayRetain: MethodHandle = Native.downcall(
        "JSPropertyNameArrayRetain",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * ofVoid, balancing a copy or a retain.
     */
    private val h_JSPropertyNameArrayRelease: MethodHandle = Native.downcall(
        "JSPropertyNameArrayRelease",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * The size_t return is read as JAVA_LONG.
     */
    private val h_JSPropertyNameArrayGetCount: MethodHandle = Native.downcall(
        "JSPropertyNameArrayGetCount",
        FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS),
    )

    /**
     * The index is JAVA_LONG to match the C size_t, and the returned ADDRESS is the array-owned
     * JSStringRef.
     */
    private val h_JSPropertyNameArrayGetNameAtIndex: MethodHandle = Native.downcall(
        "JSPropertyNameArrayGetNameAtIndex",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
    )

    /**
     * ofVoid, with the accumulator first and the JSStringRef name second.
     */
    private val h_JSPropertyNameAccumulatorAddName: MethodHandle = Native.downcall(
        "JSPropertyNameAccumulatorAddName",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )
}
