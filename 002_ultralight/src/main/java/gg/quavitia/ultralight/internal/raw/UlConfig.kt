/*
 * Binds Ultralight's native Config functions as Java FFM method handles and exposes each as a thin
 * Kotlin wrapper that passes its arguments straight through. Every handle is built once in the
 * object's initializer, on first access to UlConfig, and all callers share it. A caller gets a
 * config address from ulCreateConfig and passes that same address as the first argument of every
 * setter. When done, the caller hands it to ulDestroyConfig. The wrappers keep no state and check
 * nothing, so the call order and the address's lifetime are the caller's to manage.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_DOUBLE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle

/**
 * FFM downcalls for the Ultralight Config functions.
 */
internal object UlConfig {

    // ---------------- lifetime ----------------

    private val h_ulCreateConfig: MethodHandle = Native.downcall(
        "ulCreateConfig",
        FunctionDescriptor.of(ADDRESS),
    )

    /**
     * Takes the address returned by ulCreateConfig. The descriptor has no return layout, so the
     * wrapper gives back nothing.
     */
    private val h_ulDestroyConfig: MethodHandle = Native.downcall(
        "ulDestroyConfig",
        FunctionDescriptor.ofVoid(ADDRESS),
    )

    // ---------------- path setters ----------------

    private val h_ulConfigSetCachePath: MethodHandle = Native.downcall(
        "ulConfigSetCachePath",
        FunctionDescriptor.ofVoid(ADDRESS, ADDRESS),
    )

    /**
     * Both path setters take the path as a second ADDRESS. The caller passes a native memory
     * segment holding the string, not a Kotlin String, and that segment must stay allocated for
     * the call.
     */
    private val h_ulConfigSetResourcePathPrefix: MethodHandle = Native.downcall(
        "ulConfigSetResourcePathPrefix",
        FunctionDescriptor.ofVoid(ADDRESS, ADDRESS),
    )

    // ---------------- remaining setters ----------------

    private val h_ulConfigSetFaceWinding: MethodHandle = Native.downcall(
        "ulConfigSetFaceWinding",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    /**
     * Enum-like options such as winding and hinting cross as plain JAVA_INT values. No range is
     * checked on the Kotlin side, so any Int reaches the native function unchanged.
     */
    private val h_ulConfigSetFontHinting: MethodHandle = Native.downcall(
        "ulConfigSetFontHinting",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    /**
     * Gamma and the timer and delay settings below use JAVA_DOUBLE, which matches the Kotlin
     * Double parameters in the wrappers.
     */
    private val h_ulConfigSetFontGamma: MethodHandle = Native.downcall(
        "ulConfigSetFontGamma",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_DOUBLE),
    )

    /**
     * The stylesheet is passed by address like the paths, not as a Kotlin String.
     */
    private val h_ulConfigSetUserStylesheet: MethodHandle = Native.downcall(
        "ulConfigSetUserStylesheet",
        FunctionDescriptor.ofVoid(ADDRESS, ADDRESS),
    )

    /**
     * JAVA_BOOLEAN matches Kotlin Boolean, so the wrapper's enabled flag passes through unchanged.
     */
    private val h_ulConfigSetForceRepaint: MethodHandle = Native.downcall(
        "ulConfigSetForceRepaint",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_BOOLEAN),
    )

    private val h_ulConfigSetAnimationTimerDelay: MethodHandle = Native.downcall(
        "ulConfigSetAnimationTimerDelay",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_DOUBLE),
    )

    private val h_ulConfigSetScrollTimerDelay: MethodHandle = Native.downcall(
        "ulConfigSetScrollTimerDelay",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_DOUBLE),
    )

    private val h_ulConfigSetRecycleDelay: MethodHandle = Native.downcall(
        "ulConfigSetRecycleDelay",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_DOUBLE),
    )

    /**
     * Cache, RAM and heap sizes are JAVA_INT, so each is limited to the signed 32-bit range of a
     * Kotlin Int. Negative values are not rejected here.
     */
    private val h_ulConfigSetMemoryCacheSize: MethodHandle = Native.downcall(
        "ulConfigSetMemoryCacheSize",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    private val h_ulConfigSetPageCacheSize: MethodHandle = Native.downcall(
        "ulConfigSetPageCacheSize",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    private val h_ulConfigSetOverrideRAMSize: MethodHandle = Native.downcall(
        "ulConfigSetOverrideRAMSize",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    private val h_ulConfigSetMinLargeHeapSize: MethodHandle = Native.downcall(
        "ulConfigSetMinLargeHeapSize",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    private val h_ulConfigSetMinSmallHeapSize: MethodHandle = Native.downcall(
        "ulConfigSetMinSmallHeapSize",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    /**
     * The thread count is an int like the sizes. Zero or negative values are passed through
     * unchanged.
     */
    private val h_ulConfigSetNumRendererThreads: MethodHandle = Native.downcall(
        "ulConfigSetNumRendererThreads",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    private val h_ulConfigSetMaxUpdateTime: MethodHandle = Native.downcall(
        "ulConfigSetMaxUpdateTime",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_DOUBLE),
    )

    /**
     * The alignment is an int passed through with no check on the Kotlin side.
     */
    private val h_ulConfigSetBitmapAlignment: MethodHandle = Native.downcall(
        "ulConfigSetBitmapAlignment",
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT),
    )

    // ---------------- raw invocations ----------------

    fun ulCreateConfig(): MemorySegment = h_ulCreateConfig.invokeExact() as MemorySegment

    /**
     * Nothing here tracks whether an address was already passed in, so the caller is responsible
     * for each config's lifetime.
     */
    fun ulDestroyConfig(config: MemorySegment) {
        // invokeExact requires the call-site type to match the handle's type exactly. config is a
        // MemorySegment, which matches the single ADDRESS parameter.
        h_ulDestroyConfig.invokeExact(config)
    }

    fun ulConfigSetCachePath(config: MemorySegment, cachePath: MemorySegment) {
        // Both arguments are MemorySegments, matching the handle's two ADDRESS parameters.
        h_ulConfigSetCachePath.invokeExact(config, cachePath)
    }

    fun ulConfigSetResourcePathPrefix(config: MemorySegment, resourcePathPrefix: MemorySegment) {
        h_ulConfigSetResourcePathPrefix.invokeExact(config, resourcePathPrefix)
    }

    fun ulConfigSetFaceWinding(config: MemorySegment, winding: Int) {
        // A Kotlin Int parameter compiles to the primitive int that JAVA_INT expects, so
        // invokeExact sees an exact match. Passing a boxed Int would not match.
        h_ulConfigSetFaceWinding.invokeExact(config, winding)
    }

    fun ulConfigSetFontHinting(config: MemorySegment, fontHinting: Int) {
        h_ulConfigSetFontHinting.invokeExact(config, fontHinting)
    }

    fun ulConfigSetFontGamma(config: MemorySegment, fontGamma: Double) {
        // fontGamma crosses as a primitive double, matching JAVA_DOUBLE.
        h_ulConfigSetFontGamma.invokeExact(config, fontGamma)
    }

    fun ulConfigSetUserStylesheet(config: MemorySegment, cssString: MemorySegment) {
        // cssString must be a native segment that the caller has filled, as with the path setters.
        h_ulConfigSetUserStylesheet.invokeExact(config, cssString)
    }

    fun ulConfigSetForceRepaint(config: MemorySegment, enabled: Boolean) {
        // The Boolean compiles to a primitive boolean, matching the JAVA_BOOLEAN layout.
        h_ulConfigSetForceRepaint.invokeExact(config, enabled)
    }

    fun ulConfigSetAnimationTimerDelay(config: MemorySegment, delay: Double) {
        h_ulConfigSetAnimationTimerDelay.invokeExact(config, delay)
    }

    fun ulConfigSetScrollTimerDelay(config: MemorySegment, delay: Double) {
        h_ulConfigSetScrollTimerDelay.invokeExact(config, delay)
    }

    fun ulConfigSetRecycleDelay(config: MemorySegment, delay: Double) {
        h_ulConfigSetRecycleDelay.invokeExact(config, delay)
    }

    fun ulConfigSetMemoryCacheSize(config: MemorySegment, size: Int) {
        h_ulConfigSetMemoryCacheSize.invokeExact(config, size)
    }

    fun ulConfigSetPageCacheSize(config: MemorySegment, size: Int) {
        h_ulConfigSetPageCacheSize.invokeExact(config, size)
    }

    fun ulConfigSetOverrideRAMSize(config: MemorySegment, size: Int) {
        h_ulConfigSetOverrideRAMSize.invokeExact(config, size)
    }

    fun ulConfigSetMinLargeHeapSize(config: MemorySegment, size: Int) {
        h_ulConfigSetMinLargeHeapSize.invokeExact(config, size)
    }

    fun ulConfigSetMinSmallHeapSize(config: MemorySegment, size: Int) {
        h_ulConfigSetMinSmallHeapSize.invokeExact(config, size)
    }

    fun ulConfigSetNumRendererThreads(config: MemorySegment, numRendererThreads: Int) {
        // The count goes to the native side as given, with no clamping.
        h_ulConfigSetNumRendererThreads.invokeExact(config, numRendererThreads)
    }

    fun ulConfigSetMaxUpdateTime(config: MemorySegment, maxUpdateTime: Double) {
        h_ulConfigSetMaxUpdateTime.invokeExact(config, maxUpdateTime)
    }

    fun ulConfigSetBitmapAlignment(config: MemorySegment, bitmapAlignment: Int) {
        // The alignment goes to the native side as given.
        h_ulConfigSetBitmapAlignment.invokeExact(config, bitmapAlignment)
    }
}
