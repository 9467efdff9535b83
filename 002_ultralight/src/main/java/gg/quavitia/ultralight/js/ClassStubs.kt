/*
 * Bridges native JavaScript class callbacks to the Kotlin handlers of a JSClassSpec. A caller
 * fetches a stub with stub() and hands its address to native code; when native code calls it, the
 * bound depth and raw pointers reach one of the on* methods, which resolve the spec and wrap the
 * pointers into JSObject, JSArguments or strings before running the handler. Every handler catches
 * all Throwables and returns a neutral value (Unit, false or MemorySegment.NULL), because an
 * exception escaping an upcall stub terminates the JVM.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.invoke.MethodHandles
import java.util.concurrent.ConcurrentHashMap

/**
 * Upcall stubs for the callbacks of custom JavaScript classes.
 *
 * One stub is generated per callback kind and class-chain depth, with the depth bound as the
 * first argument of the static trampoline it calls. Each trampoline looks up the host record
 * of the object it is handed and dispatches to the class definition at that depth.
 *
 * The stubs are allocated in the global arena, cached, and never freed.
 */
internal object ClassStubs {

    /** How many class-chain depths get their own stubs. */
    const val MAX_DEPTH = 8

    /** @return the upcall stub for [kind] at [depth], generating and caching it on first use. */
    fun stub(
        kind: StubKind,
        depth: Int,
    ): MemorySegment {
        // The range check also keeps cache keys distinct, since depth never reaches MAX_DEPTH.
        require(depth in 0 until MAX_DEPTH) { "depth must be in 0 until $MAX_DEPTH" }
        // Key example: a kind with ordinal 2 at depth 3 maps to 2 * 8 + 3 = 19, and no other
        // kind/depth pair gives 19; computeIfAbsent runs create at most once per key, even when
        // threads race on first use.
        return stubs.computeIfAbsent(kind.ordinal * MAX_DEPTH + depth) {
            create(kind, depth)
        }
    }

    /**
     * Maps the kind/depth key to its stub; entries are never removed, matching the global arena
     * lifetime.
     */
    private val stubs = ConcurrentHashMap<Int, MemorySegment>()

    private fun create(
        kind: StubKind,
        depth: Int,
    ): MemorySegment {
        // Each StubKind's methodName must name a static method here whose parameters are an Int
        // followed by the descriptor's parameters; otherwise findStatic throws here on first use.
        val handle = MethodHandles.lookup().findStatic(
            ClassStubs::class.java,
            kind.methodName,
            kind.descriptor.toMethodType().insertParameterTypes(0, Int::class.javaPrimitiveType),
        )
        // insertArguments fixes depth as the leading argument, so the resulting handle matches
        // kind.descriptor exactly, which upcallStub requires.
        return Native.linker.upcallStub(
            MethodHandles.insertArguments(handle, 0, depth),
            kind.descriptor,
            Arena.global(),
        )
    }

    /**
     * The class definition at [depth] in the chain recorded for [obj], or `null` when [obj]
     * has no host record or the chain has no definition at that depth.
     */
    private fun specFor(
        obj: MemorySegment,
        depth: Int,
    ): JSClassSpec? = HostRegistry.objectRecord(obj)?.specAt(depth)

    @JvmStatic
    fun onInitialize(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
    ) {
        try {
            // With no spec at this depth or no initialize handler, nothing runs.
            specFor(obj, depth)?.initialize?.let { body ->
                runScoped(ctx) { body(JSObject(it, obj)) }
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun onFinalize(
        depth: Int,
        obj: MemorySegment,
    ) {
        try {
            // Objects without a host record are skipped entirely, including the release.
            HostRegistry.objectRecord(obj)?.let { record ->
                try {
                    /**
                     * This callback receives no context, so the handler is given the stored
                     * record.data instead of a JSObject; the finally block releases even if this
                     * throws.
                     */
                    record.specAt(depth)?.finalize?.invoke(record.data)
                } finally {
                    // Only the depth-0 finalizer releases the host data, so it is released once.
                    if (depth == 0) HostRegistry.release(Jsc.privateData(obj))
                }
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun onHasProperty(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        name: MemorySegment,
    ): Boolean =
        try {
            // A missing handler yields false, the same answer a failure gives.
            specFor(obj, depth)?.hasProperty?.let { body ->
                runScoped(ctx) { body(JSObject(it, obj), Jsc.string(name)) }
            } ?: false
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            false
        }

    @JvmStatic
    fun onGetProperty(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        name: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            // The handler's result goes through resultRef; a missing handler returns NULL without
            // calling runCallback.
            specFor(obj, depth)?.getProperty?.let { body ->
                runCallback(ctx, exception, MemorySegment.NULL) {
                    resultRef(it, body(JSObject(it, obj), Jsc.string(name)))
                }
            } ?: MemorySegment.NULL
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun onSetProperty(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        name: MemorySegment,
        value: MemorySegment,
        exception: MemorySegment,
    ): Boolean =
        try {
            // The incoming raw value is wrapped via it.wrap before reaching the handler.
            specFor(obj, depth)?.setProperty?.let { body ->
                runCallback(ctx, exception, false) {
                    body(JSObject(it, obj), Jsc.string(name), it.wrap(value))
                }
            } ?: false
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            false
        }

    @JvmStatic
    fun onDeleteProperty(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        name: MemorySegment,
        exception: MemorySegment,
    ): Boolean =
        try {
            // A missing handler yields false, the same as a failed deletion.
            specFor(obj, depth)?.deleteProperty?.let { body ->
                runCallback(ctx, exception, false) {
                    body(JSObject(it, obj), Jsc.string(name))
                }
            } ?: false
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            false
        }

    @JvmStatic
    fun onGetPropertyNames(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        accumulator: MemorySegment,
    ) {
        try {
            // Names are added through the JSPropertyNameAccumulator wrapper over the native
            // accumulator pointer; nothing is returned.
            specFor(obj, depth)?.getPropertyNames?.let { body ->
                runScoped(ctx) { body(JSObject(it, obj), JSPropertyNameAccumulator(accumulator)) }
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun onCallAsFunction(
        depth: Int,
        ctx: MemorySegment,
        function: MemorySegment,
        thisObject: MemorySegment,
        argc: Long,
        argv: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            // Unlike the property hooks, the missing-handler check sits inside runCallback, so its
            // error is raised there with the exception slot at hand instead of quietly returning
            // NULL.
            runCallback(ctx, exception, MemorySegment.NULL) {
                val body = specFor(function, depth)?.callAsFunction
                    ?: error("The object has no callAsFunction handler")
                // The receiver is converted with thisObjectOf and the argc/argv pair is wrapped as
                // JSArguments.
                resultRef(it, body(JSObject(it, function), thisObjectOf(it, thisObject), JSArguments(it, argc, argv)))
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun onCallAsConstructor(
        depth: Int,
        ctx: MemorySegment,
        constructor: MemorySegment,
        argc: Long,
        argv: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            // As with onCallAsFunction, the missing-handler error is raised inside runCallback.
            runCallback(ctx, exception, MemorySegment.NULL) {
                val body = specFor(constructor, depth)?.callAsConstructor
                    ?: error("The object has no callAsConstructor handler")
                // The handler's result is returned through its ref property rather than through
                // resultRef.
                body(JSObject(it, constructor), JSArguments(it, argc, argv)).ref
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun onHasInstance(
        depth: Int,
        ctx: MemorySegment,
        constructor: MemorySegment,
        possibleInstance: MemorySegment,
        exception: MemorySegment,
    ): Boolean =
        try {
            // The candidate instance is wrapped as a general value, since it need not be an
            // object.
            specFor(constructor, depth)?.hasInstance?.let { body ->
                runCallback(ctx, exception, false) {
                    body(JSObject(it, constructor), it.wrap(possibleInstance))
                }
            } ?: false
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            false
        }

    @JvmStatic
    fun onConvertToType(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        type: Int,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            // An unrecognised type code makes fromValueOrNull return null, so NULL is returned
            // without calling the handler.
            specFor(obj, depth)?.convertToType?.let { body ->
                JSType.fromValueOrNull(type)?.let { jsType ->
                    runCallback(ctx, exception, MemorySegment.NULL) {
                        resultRef(it, body(JSObject(it, obj), jsType))
                    }
                } ?: MemorySegment.NULL
            } ?: MemorySegment.NULL
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun onStaticGet(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        name: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            // The static value entry is found by the property name; an unknown name returns NULL.
            specFor(obj, depth)?.staticValue(Jsc.string(name))?.let { entry ->
                runCallback(ctx, exception, MemorySegment.NULL) {
                    resultRef(it, entry.getter(JSObject(it, obj)))
                }
            } ?: MemorySegment.NULL
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun onStaticSet(
        depth: Int,
        ctx: MemorySegment,
        obj: MemorySegment,
        name: MemorySegment,
        value: MemorySegment,
        exception: MemorySegment,
    ): Boolean =
        try {
            // An entry without a setter yields false, just as an unknown name does.
            specFor(obj, depth)?.staticValue(Jsc.string(name))?.setter?.let { body ->
                runCallback(ctx, exception, false) {
                    body(JSObject(it, obj), it.wrap(value))
                    // true is returned only after the setter has finished.
                    true
                }
            } ?: false
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            false
        }

    /**
     * A class with a single static function uses it directly; otherwise the function is
     * looked up by the `name` property of the called function object.
     */
    @JvmStatic
    fun onStaticFunction(
        depth: Int,
        ctx: MemorySegment,
        function: MemorySegment,
        thisObject: MemorySegment,
        argc: Long,
        argv: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        try {
            runCallback(ctx, exception, MemorySegment.NULL) {
                // The spec is resolved from thisObject, not from the function object, so calling
                // the function on an object of another class fails with this error.
                val spec = HostRegistry.objectRecord(thisObject)?.specAt(depth)
                    ?: error("Illegal invocation: 'this' is not an instance of the class that defines the function")
                val body = when {
                    // With exactly one static function it is used whatever name the function
                    // object has; with zero or several, the lookup by name below is used, and it
                    // fails when no function matches.
                    spec.staticFunctions.size == 1 -> spec.staticFunctions[0]
                    else -> {
                        // The name is read from the JS function object's own name property and
                        // converted to a string.
                        val name = JSObject(it, function).get("name").toStringValue()
                        spec.staticFunction(name) ?: error("The class has no static function '$name'")
                    }
                }.body
                // The handler receives the receiver as a JSObject and the arguments as
                // JSArguments; its result goes through resultRef.
                resultRef(it, body(JSObject(it, thisObject), JSArguments(it, argc, argv)))
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }
}
