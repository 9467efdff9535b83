/*
 * Reads the fields of one native command entry in place, without copying. Every getter reads the
 * segment on each access, so values follow the current memory. Field offsets are looked up once,
 * by name, from the COMMAND layout.
 */
package gg.quavitia.ultralight.gpu

import gg.quavitia.ultralight.internal.Layouts
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_INT

public class GpuCommand(
    private val segment: MemorySegment,
) {
    /**
     * The type byte is widened as unsigned, so 0xFF reads as 255 rather than -1, and fromValue
     * throws for any value it does not know.
     */
    public val type: CommandType
        get() = CommandType.fromValue(segment.get(JAVA_BYTE, COMMAND_TYPE).toInt() and 0xff)

    /**
     * Returns a view sharing this command's memory, not a copy.
     */
    public val state: GpuState
        get() = GpuState(segment.asSlice(GPU_STATE, GpuState.SIZE))

    public val geometryId: Int
        get() = segment.get(JAVA_INT, GEOMETRY_ID)

    public val indicesCount: Int
        get() = segment.get(JAVA_INT, INDICES_COUNT)

    public val indicesOffset: Int
        get() = segment.get(JAVA_INT, INDICES_OFFSET)

    public companion object {
        public val SIZE: Long = Layouts.COMMAND.byteSize()

        private val COMMAND_TYPE = Layouts.offset(Layouts.COMMAND, "command_type")
        private val GPU_STATE = Layouts.offset(Layouts.COMMAND, "gpu_state")
        private val GEOMETRY_ID = Layouts.offset(Layouts.COMMAND, "geometry_id")
        private val INDICES_COUNT = Layouts.offset(Layouts.COMMAND, "indices_count")
        private val INDICES_OFFSET = Layouts.offset(Layouts.COMMAND, "indices_offset")

        public fun fromNative(segment: MemorySegment): GpuCommand = GpuCommand(segment)
    }
}
