/*
 * Integer rectangle given by its edges, copied to and from native memory as four consecutive
 * 32-bit ints in left, top, right, bottom order.
 */
package gg.quavitia.ultralight

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

data class IntRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Edge differences, e.g. left 10 and right 30 give 20; the result is negative when the edges
     * are inverted.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    /**
     * True only when all four edges are zero, so a zero-width rect at another position is not
     * empty.
     */
    fun isEmpty(): Boolean = left == 0 && top == 0 && right == 0 && bottom == 0

    internal fun write(segment: MemorySegment, offset: Long = 0L) {
        segment.set(ValueLayout.JAVA_INT, offset, left)
        segment.set(ValueLayout.JAVA_INT, offset + 4, top)
        segment.set(ValueLayout.JAVA_INT, offset + 8, right)
        segment.set(ValueLayout.JAVA_INT, offset + 12, bottom)
    }

    companion object {
        val EMPTY: IntRect = IntRect(0, 0, 0, 0)

        internal fun read(segment: MemorySegment, offset: Long = 0L): IntRect = IntRect(
            left = segment.get(ValueLayout.JAVA_INT, offset),
            top = segment.get(ValueLayout.JAVA_INT, offset + 4),
            right = segment.get(ValueLayout.JAVA_INT, offset + 8),
            bottom = segment.get(ValueLayout.JAVA_INT, offset + 12),
        )
    }
}
