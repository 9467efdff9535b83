/*
 * Presents a native command list as a read-only Kotlin List of GpuCommand views. The public
 * constructor reads the count from the first int and sizes the commands pointer to count times
 * GpuCommand.SIZE. get slices one fixed-size entry per index without copying. copy moves the
 * entries into arena-owned memory, so the result stays readable as long as that arena lives.
 */
package gg.quavitia.ultralight.gpu

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.sized
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT

public class CommandList private constructor(
    size: Int,
    public val nativeCommands: MemorySegment,
) : AbstractList<GpuCommand>() {
    public override val size: Int = size

    /**
     * The count is read twice, once for size and once to bound the reinterpreted pointer; for
     * example, 3 commands give 3 * SIZE bytes.
     */
    public constructor(segment: MemorySegment) : this(
        size = segment.get(JAVA_INT, 0L),
        nativeCommands = segment
            .get(ADDRESS, Layouts.offset(Layouts.COMMAND_LIST, "commands"))
            .sized(segment.get(JAVA_INT, 0L) * GpuCommand.SIZE),
    )

    public override operator fun get(index: Int): GpuCommand {
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException("Index: $index, Size: $size")
        }
        return GpuCommand(nativeCommands.asSlice(index * GpuCommand.SIZE, GpuCommand.SIZE))
    }

    public fun copy(arena: Arena): CommandList {
        val bytes = size * GpuCommand.SIZE
        // Allocating at least one byte keeps an empty list valid, and the copy is skipped when
        // there is nothing to move.
        val target = arena.allocate(bytes.coerceAtLeast(1L), Layouts.COMMAND.byteAlignment())
        if (bytes > 0L) {
            MemorySegment.copy(nativeCommands, 0L, target, 0L, bytes)
        }
        return CommandList(size, target)
    }

    public companion object {
        public fun fromNative(segment: MemorySegment): CommandList = CommandList(segment)

        public fun of(size: Int, commands: MemorySegment): CommandList {
            // Rejects a segment shorter than size entries; a longer one is accepted and its tail
            // is never read.
            require(commands.byteSize() >= size * GpuCommand.SIZE) { "commands is too small for $size commands" }
            return CommandList(size, commands)
        }
    }
}
