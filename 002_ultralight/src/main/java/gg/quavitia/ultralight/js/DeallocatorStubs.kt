/*
 * Provides one shared native deallocator callback, created on first use. When called with a
 * context key, it releases the matching registry entry and runs that entry's action if it is a
 * DeallocatorRecord.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.Upcalls
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles

/**
 * The single deallocator upcall stub. It is invoked with the bytes pointer
 * (unused) and the deallocator context: the key of a [DeallocatorRecord],
 * released here.
 */
internal object DeallocatorStubs {
    val stub: MemorySegment by lazy {
        Upcalls.stub(
            MethodHandles.lookup(),
            DeallocatorStubs::class.java,
            "onDeallocate",
            FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
        )
    }

    /**
     * JvmStatic makes this a static method, so the lookup above can find it by name.
     */
    @JvmStatic
    fun onDeallocate(bytes: MemorySegment, context: MemorySegment) {
        // Errors are reported rather than thrown because the caller is native code.
        try {
            (HostRegistry.release(context) as? DeallocatorRecord)?.action?.invoke()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }
}
