/*
 * Wraps a native index buffer struct and exposes its indices. The byte size and the data pointer
 * are read once, at construction: the size from offset 0 and the pointer from an offset looked up
 * in the layout. The pointed-to bytes are then offered as a native-order ByteBuffer, an IntBuffer
 * view or a copied IntArray.
 */
package gg.quavitia.ultralight.gpu

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.sized
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer

public class IndexBuffer internal constructor(segment: MemorySegment) {

    public val size: Int = segment.get(ValueLayout.JAVA_INT, 0L)

    public val data: MemorySegment = segment.get(ValueLayout.ADDRESS, DATA).sized(size.toLong())

    /** Number of `uint32_t` indices. */
    public val indexCount: Int get() = size / 4

    public fun asByteBuffer(): ByteBuffer = data.asByteBuffer().order(ByteOrder.nativeOrder())

    /**
     * Built on asByteBuffer, so the native byte order carries over. For example, 24 bytes give 6
     * ints.
     */
    public fun asIntBuffer(): IntBuffer = asByteBuffer().asIntBuffer()

    /**
     * MemorySegment.toArray copies, so the array does not follow later writes to native memory.
     */
    public fun toIntArray(): IntArray = data.toArray(ValueLayout.JAVA_INT)

    public companion object {
        private val DATA: Long = Layouts.offset(Layouts.INDEX_BUFFER, "data")

        public fun fromNative(segment: MemorySegment): IndexBuffer = IndexBuffer(segment)
    }
}
