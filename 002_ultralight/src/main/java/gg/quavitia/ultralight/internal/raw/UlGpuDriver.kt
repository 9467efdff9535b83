/*
 * Binds one native call that combines a 4x4 matrix with a viewport projection and returns a new
 * matrix by value.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.SegmentAllocator
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * GPU-driver helpers. Only `ulApplyProjection` is bound here.
 */
internal object UlGpuDriver {
    private val h_ulApplyProjection: MethodHandle = Native.downcall(
        "ulApplyProjection",
        FunctionDescriptor.of(
            Layouts.MATRIX_4X4,
            Layouts.MATRIX_4X4,
            ValueLayout.JAVA_FLOAT,
            ValueLayout.JAVA_FLOAT,
            ValueLayout.JAVA_BOOLEAN
        )
    )

    /**
     * The transform is passed by value, so the native side works on a copy and the caller's
     * segment is not written; the result goes into memory from the allocator, which must outlive
     * every use of it.
     */
    fun ulApplyProjection(
        allocator: SegmentAllocator,
        transform: MemorySegment,
        viewportWidth: Float,
        viewportHeight: Float,
        flipY: Boolean
    ): MemorySegment = h_ulApplyProjection.invokeExact(
        allocator, transform, viewportWidth, viewportHeight, flipY
    ) as MemorySegment
}
