/*
 * Exposes the native session calls as Kotlin functions, each passing its arguments to a downcall
 * handle built once when the object is first used. Sessions are either created from a renderer
 * handle or looked up as that renderer's default. The getters take a session handle and return its
 * persistence flag, name, id and disk path as the native side reports them.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Sessions — opaque handles to per-profile cookie/storage state.
 */
object UlSession {
    /**
     * The return layout comes first, then the renderer address, the persistence flag and the name
     * address, matching the parameter order of ulCreateSession.
     */
    private val h_ulCreateSession = Native.downcall(
        "ulCreateSession",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.ADDRESS,
        ),
    )

    private val h_ulDestroySession = Native.downcall(
        "ulDestroySession",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulDefaultSession = Native.downcall(
        "ulDefaultSession",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulSessionIsPersistent = Native.downcall(
        "ulSessionIsPersistent",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS),
    )

    private val h_ulSessionGetName = Native.downcall(
        "ulSessionGetName",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulSessionGetId = Native.downcall(
        "ulSessionGetId",
        FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS),
    )

    private val h_ulSessionGetDiskPath = Native.downcall(
        "ulSessionGetDiskPath",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    fun ulCreateSession(renderer: MemorySegment, isPersistent: Boolean, name: MemorySegment): MemorySegment {
        return h_ulCreateSession.invokeExact(renderer, isPersistent, name) as MemorySegment
    }

    fun ulDestroySession(session: MemorySegment) {
        h_ulDestroySession.invokeExact(session)
    }

    fun ulDefaultSession(renderer: MemorySegment): MemorySegment {
        return h_ulDefaultSession.invokeExact(renderer) as MemorySegment
    }

    fun ulSessionIsPersistent(session: MemorySegment): Boolean {
        return h_ulSessionIsPersistent.invokeExact(session) as Boolean
    }

    /**
     * The name and the disk path come back as address results, which the foreign API gives as
     * zero-length segments. A caller must reinterpret the segment before reading anything it
     * points to.
     */
    fun ulSessionGetName(session: MemorySegment): MemorySegment {
        return h_ulSessionGetName.invokeExact(session) as MemorySegment
    }

    /**
     * The id is a JAVA_LONG, so the result is cast to Long. The cast has to match the descriptor's
     * return type for invokeExact to succeed.
     */
    fun ulSessionGetId(session: MemorySegment): Long {
        return h_ulSessionGetId.invokeExact(session) as Long
    }

    fun ulSessionGetDiskPath(session: MemorySegment): MemorySegment {
        return h_ulSessionGetDiskPath.invokeExact(session) as MemorySegment
    }
}
