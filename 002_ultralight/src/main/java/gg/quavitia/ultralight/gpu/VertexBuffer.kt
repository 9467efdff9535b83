/*
 * Reads a native vertex buffer struct. The format code at offset 0 is turned into a
 * VertexBufferFormat. The byte size and the data pointer come from offsets in the layout. The
 * vertex count is the size divided by that format's stride.
 */
package gg.quavitia.ultralight.gpu

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.sized
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.nio.ByteBuffer
import java.nio.ByteOrder

public class VertexBuffer internal constructor(segment: MemorySegment) {

    /**
     * An unknown format code makes fromValue throw, so construction fails.
     */
    public val format: VertexBufferFormat =
        VertexBufferFormat.fromValue(segment.get(ValueLayout.JAVA_INT, 0L))

    /**
     * The size is in bytes, not vertices. For example, 200 bytes in format 0, with a stride of 20,
     * give 10 vertices.
     */
    public val size: Int = segment.get(ValueLayout.JAVA_INT, SIZE)

    /** Pointer to `size` bytes of vertex data. */
    public val data: MemorySegment = segment.get(ValueLayout.ADDRESS, DATA).sized(size.toLong())

    /** Number of vertices. */
    public val vertexCount: Int get() = size / format.stride

    public fun asByteBuffer(): ByteBuffer = data.asByteBuffer().order(ByteOrder.nativeOrder())

    /**
     * Copies the vertex bytes into a heap array.
     */
    public fun toByteArray(): ByteArray = data.toArray(ValueLayout.JAVA_BYTE)

    public companion object {
        private val SIZE: Long = Layouts.offset(Layouts.VERTEX_BUFFER, "size")
        private val DATA: Long = Layouts.offset(Layouts.VERTEX_BUFFER, "data")

        public fun fromNative(segment: MemorySegment): VertexBuffer = VertexBuffer(segment)
    }
}
