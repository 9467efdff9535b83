/*
 * Float rectangle given by its edges, copied to and from native memory as four consecutive 32-bit
 * floats in left, top, right, bottom order.
 */
package gg.quavitia.ultralight

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

data class Rect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    internal fun write(segment: MemorySegment, offset: Long = 0L) {
        segment.set(ValueLayout.JAVA_FLOAT, offset, left)
        segment.set(ValueLayout.JAVA_FLOAT, offset + 4, top)
        segment.set(ValueLayout.JAVA_FLOAT, offset + 8, right)
        segment.set(ValueLayout.JAVA_FLOAT, offset + 12, bottom)
    }

    companion object {
        internal fun read(segment: MemorySegment, offset: Long = 0L): Rect = Rect(
            left = segment.get(ValueLayout.JAVA_FLOAT, offset),
            top = segment.get(ValueLayout.JAVA_FLOAT, offset + 4),
            right = segment.get(ValueLayout.JAVA_FLOAT, offset + 8),
            bottom = segment.get(ValueLayout.JAVA_FLOAT, offset + 12),
        )
    }
}
