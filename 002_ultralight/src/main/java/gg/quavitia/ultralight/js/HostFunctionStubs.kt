/*
 * Provides the native callbacks that JavaScriptCore invokes when a host function is called, used
 * with `new`, or finalized. Each callback pointer is built lazily on first access and forwards to
 * a static method with a matching parameter list. Each method reads the JS object's privateData,
 * resolves it through HostRegistry to a HostFunctionRecord, and runs that record's body or
 * constructor. Any Throwable is reported through Ultralight.reportUncaught and turned into a null
 * result, so no exception unwinds into native frames.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.Upcalls
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles

/** The native-callable upcalls (bound via [gg.quavitia.ultralight.internal.Upcalls]). */
@PublishedApi
internal object HostFunctionStubs {

    /**
     * onCall's parameters must follow this order and these layouts; argc is passed as a 64-bit
     * long.
     */
    private val callDescriptor =
        FunctionDescriptor.of(
            ValueLayout.ADDRESS, // JSValueRef
            ValueLayout.ADDRESS, // JSContextRef
            ValueLayout.ADDRESS, // JSObjectRef  function
            ValueLayout.ADDRESS, // JSObjectRef  thisObject
            ValueLayout.JAVA_LONG, // argc
            ValueLayout.ADDRESS, // const JSValueRef*
            ValueLayout.ADDRESS, // JSValueRef*  exception
        )
    private val constructDescriptor =
        FunctionDescriptor.of(
            ValueLayout.ADDRESS, // JSObjectRef
            ValueLayout.ADDRESS, // JSContextRef
            ValueLayout.ADDRESS, // JSObjectRef  constructor
            ValueLayout.JAVA_LONG, // argc
            ValueLayout.ADDRESS, // const JSValueRef*
            ValueLayout.ADDRESS, // JSValueRef*  exception
        )
    private val releaseDescriptor = FunctionDescriptor.ofVoid(ValueLayout.ADDRESS /* JSObjectRef */)

    /**
     * Lazy, so the upcall stub is built once, on first use, and every host function shares this
     * one pointer.
     */
    val call: MemorySegment by lazy {
        Upcalls.stub(
            MethodHandles.lookup(),
            HostFunctionStubs::class.java,
            "onCall",
            callDescriptor,
        )
    }
    val construct: MemorySegment by lazy {
        Upcalls.stub(
            MethodHandles.lookup(),
            HostFunctionStubs::class.java,
            "onConstruct",
            constructDescriptor,
        )
    }
    val release: MemorySegment by lazy {
        Upcalls.stub(
            MethodHandles.lookup(),
            HostFunctionStubs::class.java,
            "onRelease",
            releaseDescriptor,
        )
    }

    /**
     * JvmStatic gives the upcall lookup a static method named onCall to find by name.
     */
    @JvmStatic
    fun onCall(
        ctx: MemorySegment,
        function: MemorySegment,
        thisObject: MemorySegment,
        argc: Long,
        argv: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            runCallback(ctx, exception, MemorySegment.NULL) { js ->
                val record =
                    HostRegistry.lookup<HostFunctionRecord>(Jsc.privateData(function))
                        ?: error("The function has no Kotlin implementation")
                // The body receives thisObject wrapped as an object and the argument array copied
                // into JSArguments; resultRef turns its JSValue back into a raw reference for the
                // return.
                resultRef(js, record.body(thisObjectOf(js, thisObject), JSArguments(js, argc, argv)))
            }
        } catch (t: Throwable) {
            // This catches anything that escapes runCallback; returning NULL keeps the exception
            // from crossing into native code.
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun onConstruct(
        ctx: MemorySegment,
        constructor: MemorySegment,
        argc: Long,
        argv: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            runCallback(ctx, exception, MemorySegment.NULL) { js ->
                val record =
                    HostRegistry.lookup<HostFunctionRecord>(Jsc.privateData(constructor))
                        ?: error("The object has no Kotlin constructor")
                // construct is optional, so a record without a constructor fails here with the
                // same message as a record that is missing entirely.
                val constructResult =
                    record.construct?.invoke(JSObject(js, constructor), JSArguments(js, argc, argv))
                        ?: error("The object has no Kotlin constructor")
                constructResult.ref
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun onRelease(obj: MemorySegment) {
        try {
            // Dropping the registry entry lets the Kotlin record be garbage collected; a zero
            // privateData token is ignored by release.
            HostRegistry.release(Jsc.privateData(obj))
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }
}
