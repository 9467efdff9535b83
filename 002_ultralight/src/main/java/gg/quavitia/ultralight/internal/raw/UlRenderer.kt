/*
 * Binds the renderer's native entry points to Kotlin functions through the Java foreign function
 * API. Each private field holds a handle built once from a symbol name and a FunctionDescriptor,
 * and each public function passes its arguments to the matching handle with invokeExact. The
 * renderer pointer returned by ulCreateRenderer is the first argument of every other function
 * here. The wrappers add no checks, so a null or destroyed pointer reaches native code unchanged.
 * All handles are created together when the object is first touched, so one failing lookup makes
 * the whole object unusable.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Renderer lifecycle and frame-tick entry points.
 */
object UlRenderer {
    /**
     * FunctionDescriptor.of lists the return layout first and then the arguments: here one address
     * goes in (the config) and one address comes out (the renderer).
     */
    private val h_ulCreateRenderer = Native.downcall(
        "ulCreateRenderer",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, /* ULConfig */),
    )

    private val h_ulDestroyRenderer = Native.downcall(
        "ulDestroyRenderer",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulUpdate = Native.downcall(
        "ulUpdate",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulRefreshDisplay = Native.downcall(
        "ulRefreshDisplay",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, /* display_id */),
    )

    private val h_ulRender = Native.downcall(
        "ulRender",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulPurgeMemory = Native.downcall(
        "ulPurgeMemory",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulLogMemoryUsage = Native.downcall(
        "ulLogMemoryUsage",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * Returns a JAVA_BOOLEAN and takes the renderer, an address and a port. The port is a
     * JAVA_SHORT, so the Kotlin wrapper has to take a Short, not an Int.
     */
    private val h_ulStartRemoteInspectorServer = Native.downcall(
        "ulStartRemoteInspectorServer",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_SHORT),
    )

    private val h_ulSetGamepadDetails = Native.downcall(
        "ulSetGamepadDetails",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
    )

    private val h_ulFireGamepadEvent = Native.downcall(
        "ulFireGamepadEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulFireGamepadAxisEvent = Native.downcall(
        "ulFireGamepadAxisEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulFireGamepadButtonEvent = Native.downcall(
        "ulFireGamepadButtonEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * The result is the raw pointer from native code. The foreign API gives address results zero
     * length, so the segment can be passed back to the calls here but cannot be read without
     * reinterpret.
     */
    fun ulCreateRenderer(config: MemorySegment): MemorySegment {
        return h_ulCreateRenderer.invokeExact(config) as MemorySegment
    }

    fun ulDestroyRenderer(renderer: MemorySegment) {
        h_ulDestroyRenderer.invokeExact(renderer)
    }

    fun ulUpdate(renderer: MemorySegment) {
        h_ulUpdate.invokeExact(renderer)
    }

    fun ulRefreshDisplay(renderer: MemorySegment, displayId: Int) {
        h_ulRefreshDisplay.invokeExact(renderer, displayId)
    }

    fun ulRender(renderer: MemorySegment) {
        h_ulRender.invokeExact(renderer)
    }

    fun ulPurgeMemory(renderer: MemorySegment) {
        h_ulPurgeMemory.invokeExact(renderer)
    }

    fun ulLogMemoryUsage(renderer: MemorySegment) {
        h_ulLogMemoryUsage.invokeExact(renderer)
    }

    /**
     * Kotlin Short is signed, so a port above 32767 is passed by its 16-bit pattern. For example,
     * 40000.toShort() gives -25536.
     */
    fun ulStartRemoteInspectorServer(renderer: MemorySegment, address: MemorySegment, port: Short): Boolean {
        return h_ulStartRemoteInspectorServer.invokeExact(renderer, address, port) as Boolean
    }

    /**
     * Arguments are passed in the descriptor's order. invokeExact needs the exact parameter types,
     * so changing any Int here to Long would throw WrongMethodTypeException at the call.
     */
    fun ulSetGamepadDetails(renderer: MemorySegment, index: Int, id: MemorySegment, axisCount: Int, buttonCount: Int) {
        h_ulSetGamepadDetails.invokeExact(renderer, index, id, axisCount, buttonCount)
    }

    fun ulFireGamepadEvent(renderer: MemorySegment, evt: MemorySegment) {
        h_ulFireGamepadEvent.invokeExact(renderer, evt)
    }

    fun ulFireGamepadAxisEvent(renderer: MemorySegment, evt: MemorySegment) {
        h_ulFireGamepadAxisEvent.invokeExact(renderer, evt)
    }

    fun ulFireGamepadButtonEvent(renderer: MemorySegment, evt: MemorySegment) {
        h_ulFireGamepadButtonEvent.invokeExact(renderer, evt)
    }
}
