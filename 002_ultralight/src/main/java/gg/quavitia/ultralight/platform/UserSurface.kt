/*
 * Describes a surface by its dimensions and byte layout, with pixel access bracketed by lockPixels
 * and unlockPixels calls.
 */
package gg.quavitia.ultralight.platform

import java.lang.foreign.MemorySegment

/**
 * A pixel surface the engine draws into.
 *
 * [lockPixels] returns a [MemorySegment] backed by the implementation's own
 * storage; [unlockPixels] ends that access. [resize] changes the surface's
 * dimensions. [close] releases the surface and does nothing by default.
 */
interface UserSurface : AutoCloseable {
    val width: Int
    val height: Int
    val rowBytes: Int
    val size: Long

    fun lockPixels(): MemorySegment
    fun unlockPixels()
    fun resize(width: Int, height: Int)

    /**
     * The empty default lets implementations that hold no resources skip close.
     */
    override fun close() {}
}
