/*
 * Resolves named native functions into FFM downcall handles through the shared native linker and
 * NativeLibraries.lookup(). When a symbol is absent, it returns a handle with the same call type
 * that throws UnsatisfiedLinkError when invoked, so binding never fails up front.
 */
package gg.quavitia.ultralight.internal

import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Helpers for binding native functions.
 * Falls back to a handle that throws when a symbol isn't present in the loaded SDK,
 * so a missing symbol only fails when it is actually called.
 */
internal object Native {

    val linker: Linker = Linker.nativeLinker()

    val NULL: MemorySegment = MemorySegment.NULL

    fun downcall(name: String, descriptor: FunctionDescriptor): MethodHandle {
        val symbol = NativeLibraries.lookup().find(name)
        return if (symbol.isPresent) {
            linker.downcallHandle(symbol.get(), descriptor)
        } else {
            missing(name, descriptor)
        }
    }

    /**
     * An address-less downcall handle takes the target address as its first parameter; dropping it
     * gives exactly the type a bound handle would have. The thrower's Any result is cast to that
     * return type. The name is then bound, and the real parameters are prepended as ignored
     * arguments.
     */
    fun missing(name: String, descriptor: FunctionDescriptor): MethodHandle {
        // Drop the leading target-address parameter of an unbound downcall handle.
        val type = linker.downcallHandle(descriptor).type().dropParameterTypes(0, 1)
        val thrower = MethodHandles.lookup()
            .findStatic(Native::class.java, "throwMissing", MethodType.methodType(Any::class.java, String::class.java))
            .asType(MethodType.methodType(type.returnType(), String::class.java))
        return MethodHandles.dropArguments(
            MethodHandles.insertArguments(thrower, 0, name),
            0,
            type.parameterList(),
        )
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun throwMissing(name: String): Any? {
        throw UnsatisfiedLinkError("Function '$name' is not exported by the loaded Ultralight SDK (expected 1.4.x)")
    }
}
