/*
 * Checks that GlCommandQueue joins the command lists given to append in call order, here a list of
 * 200, an empty one and one of 100, and that clear empties it so later appends start from nothing.
 * Each test list lives in native memory with only each command's geometry id written, so the ids
 * alone show the order.
 */
package gg.quavitia.ultralight.opengl

import gg.quavitia.ultralight.gpu.CommandList
import gg.quavitia.ultralight.gpu.GpuCommand
import gg.quavitia.ultralight.gpu.GpuState
import java.lang.foreign.Arena
import java.lang.foreign.ValueLayout.JAVA_INT
import kotlin.test.Test
import kotlin.test.assertEquals

class GlCommandQueueTest {
    /** A list of [count] commands whose geometry ids run from [first]. */
    private fun commands(arena: Arena, first: Int, count: Int): CommandList {
        val segment = arena.allocate(count * GpuCommand.SIZE)
        // geometry_id follows command_type (1 byte + 3 padding) and the GPU state.
        for (i in 0 until count) segment.set(JAVA_INT, i * GpuCommand.SIZE + 4 + GpuState.SIZE, first + i)
        return CommandList.of(count, segment)
    }

    @Test
    fun `appended lists keep their order across growth, and clear starts over`() = Arena.ofConfined().use { arena ->
        val queue = GlCommandQueue()
        queue.append(commands(arena, 1, 200))
        queue.append(commands(arena, 201, 0))
        queue.append(commands(arena, 201, 100))
        // The empty list adds nothing, so the ids run unbroken from 1 to 300.
        assertEquals((1..300).toList(), queue.commands.map { it.geometryId })
        queue.clear()
        queue.append(commands(arena, 7, 1))
        assertEquals(listOf(7), queue.commands.map { it.geometryId })
    }
}
