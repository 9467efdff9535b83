/*
 * Defines the two shared native classes that host Kotlin functions and constructors. Each is built
 * once, on first access, from a ClassCallbacks pointing at HostFunctionStubs. Both share the same
 * release and call stubs and differ only in whether a construct callback is set.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.raw.JsObject
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/**
 * The two lazily-created host `JSClass`es backing [JSContext.makeFunction] and
 * [JSContext.makeConstructor]. They are created with `JSClassCreate` from a definition in
 * the global arena and are never released.
 */
internal object HostClasses {

    /** A callable-only class: [JSContext.makeFunction]'s host backing. */
    val functionClass: MemorySegment by lazy {
        create(
            name = "KotlinFunction",
            ClassCallbacks(
                finalize = HostFunctionStubs.release,
                callAsFunction = HostFunctionStubs.call,
            ),
        )
    }

    /** A callable + constructible class: [JSContext.makeConstructor]'s host backing. */
    val constructorClass: MemorySegment by lazy {
        create(
            name = "KotlinConstructor",
            ClassCallbacks(
                finalize = HostFunctionStubs.release,
                callAsFunction = HostFunctionStubs.call,
                callAsConstructor = HostFunctionStubs.construct,
            ),
        )
    }

    /**
     * The parent class, static values and static functions are left NULL, and
     * NO_AUTOMATIC_PROTOTYPE is set. The definition is written in the global arena, which is never
     * freed, so its memory outlives the class.
     */
    private fun create(name: String, callbacks: ClassCallbacks): MemorySegment {
        val definition = NativeClassDefinitions.writeDefinition(
            arena = Arena.global(),
            className = name,
            attributes = JSClassAttributes.NO_AUTOMATIC_PROTOTYPE,
            parentClass = MemorySegment.NULL,
            staticValues = MemorySegment.NULL,
            staticFunctions = MemorySegment.NULL,
            callbacks = callbacks,
        )
        return JsObject.JSClassCreate(definition)
    }
}
