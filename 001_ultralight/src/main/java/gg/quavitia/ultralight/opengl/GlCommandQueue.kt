/*
 * Collects the commands of several CommandLists into one growable native buffer so they can be
 * passed on as a single CommandList. append writes each batch at byte offset count *
 * GpuCommand.SIZE and calls grow first when capacity is short. grow copies only the live prefix
 * into a larger segment. clear only resets count, so the next append overwrites from the start.
 */
package gg.quavitia.ultralight.opengl

import gg.quavitia.ultralight.gpu.CommandList
import gg.quavitia.ultralight.gpu.GpuCommand
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/**
 * Accumulates command batches into one contiguous native buffer.
 *
 * Each [append] copies the commands of a [CommandList] into the queue. When capacity runs out, the
 * queue allocates a larger buffer in a fresh arena and copies the accumulated commands over.
 * [commands] is a view over the buffer until the next [append] or [clear].
 */
internal class GlCommandQueue {
    /**
     * An automatic arena's memory is freed by the garbage collector once it becomes unreachable,
     * so grow can replace it without closing it.
     */
    private var arena: Arena = Arena.ofAuto()
    private var buffer: MemorySegment = arena.allocate(INITIAL_CAPACITY * GpuCommand.SIZE, ALIGNMENT)
    /**
     * Capacity counts commands, not bytes; buffer always spans capacity * GpuCommand.SIZE bytes.
     */
    private var capacity = INITIAL_CAPACITY

    /** Commands accumulated since the last [clear]. */
    var count: Int = 0
        private set

    /**
     * Reads count and buffer at the moment of each call.
     */
    val commands: CommandList
        get() = CommandList.of(count, buffer)

    /** Copies every command of [list] into the queue. */
    fun append(list: CommandList) {
        val added = list.size
        // An empty list changes nothing, so the capacity check and a zero-length copy are skipped.
        if (added == 0) return
        val needed = count + added
        // Example: with count 200 and added 100, needed is 300 > 256, so grow raises capacity to
        // 512 before the copy.
        if (needed > capacity) grow(needed)
        MemorySegment.copy(
            list.nativeCommands, 0,
            buffer, count * GpuCommand.SIZE,
            added * GpuCommand.SIZE,
        )
        count = needed
    }

    /** Drops the accumulated commands; capacity is kept. */
    fun clear() {
        count = 0
    }

    private fun grow(needed: Int) {
        // Doubles the capacity until the needed commands fit.
        var newCapacity = capacity
        while (newCapacity < needed) newCapacity *= 2
        val newArena = Arena.ofAuto()
        val newBuffer = newArena.allocate(newCapacity * GpuCommand.SIZE, ALIGNMENT)
        MemorySegment.copy(buffer, 0, newBuffer, 0, count * GpuCommand.SIZE)
        // The fields are replaced only after allocation and copy succeed, so a failure leaves the
        // old buffer, arena and capacity intact.
        arena = newArena
        buffer = newBuffer
        capacity = newCapacity
    }

    private companion object {
        const val INITIAL_CAPACITY = 256

        // Byte alignment of the command buffer.
        const val ALIGNMENT = 8L
    }
}
