/*
 * Turns a named static method into a native function pointer whose signature comes from the
 * descriptor.
 */
package gg.quavitia.ultralight.internal

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.invoke.MethodHandles

/**
 * Wraps one of our static Kotlin callbacks in an upcall stub native code can call. The stub lives
 * for the whole process, so it is allocated in [Arena.global].
 */
internal object Upcalls {
    fun stub(
        lookup: MethodHandles.Lookup,
        owner: Class<*>,
        name: String,
        descriptor: FunctionDescriptor,
    ): MemorySegment {
        // The descriptor's method type must match the static method exactly, or the lookup throws.
        val target = lookup.findStatic(owner, name, descriptor.toMethodType())
        return Native.linker.upcallStub(target, descriptor, Arena.global())
    }
}
