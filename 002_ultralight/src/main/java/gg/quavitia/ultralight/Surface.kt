/*
 * Wraps a native surface handle: the size properties and userData call the native getter on every
 * read, so they track resizes without caching. Pixel access follows lock, read or write, then
 * unlock, and withPixels wraps that pairing. Dirty bounds travel as an IntRect copied through a
 * confined arena that lives only for one get or set. destroy does nothing, so releasing this
 * wrapper never frees the native surface its owner handed out.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.raw.UlSurface
import gg.quavitia.ultralight.internal.sized
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/**
 * A simple native surface backed by a locked pixel buffer. **Not owned** — the view or renderer that
 * hands one out (via [View.getSurface]) is its owner; this class's own methods never destroy it.
 *
 * To read the pixels, [lock a view's surface][View.getSurface] and then lock its pixels for direct
 * read/write:
 *
 * ```kotlin
 * view.getSurface()?.withPixels { pixels ->
 *     val argb = pixels.getAtIndex(ValueLayout.JAVA_INT, 0L)
 * }
 * ```
 */
public open class Surface internal constructor(handle: MemorySegment) : NativeResource(handle, owned = false) {

    /** Surface width in pixels. */
    public val width: Int get() = UlSurface.ulSurfaceGetWidth(ptr)

    /** Surface height in pixels. */
    public val height: Int get() = UlSurface.ulSurfaceGetHeight(ptr)

    /** Bytes per pixel row. */
    public val rowBytes: Int get() = UlSurface.ulSurfaceGetRowBytes(ptr)

    /** Total allocated size in bytes. */
    public val size: Long get() = UlSurface.ulSurfaceGetSize(ptr)

    /** The user data associated with this surface, if any. */
    public val userData: MemorySegment get() = UlSurface.ulSurfaceGetUserData(ptr)

    /**
     * Locks the pixel buffer and returns a memory segment for direct pixel read/write. Pair with
     * [unlockPixels], or use [withPixels].
     *
     * @return A [MemorySegment] of [size] bytes pointing to the locked pixels.
     */
    public fun lockPixels(): MemorySegment =
        UlSurface.ulSurfaceLockPixels(ptr).sized(size)

    /** Unlocks the pixel buffer. Call after [lockPixels]. */
    public fun unlockPixels(): Unit = UlSurface.ulSurfaceUnlockPixels(ptr)

    /**
     * Locks the pixel buffer, runs [block] with the locked pixels, then unlocks — guaranteed even if
     * [block] throws. Prefer this over [lockPixels]/[unlockPixels] so the lock window can't leak on an
     * exception.
     *
     * ```
     * surface.withPixels { pixels -> /* read pixels */ }
     * ```
     */
    public inline fun <R> withPixels(block: (MemorySegment) -> R): R {
        // Locking happens before the try, so if lockPixels itself throws, unlockPixels is not
        // called for a lock that was never taken.
        val pixels = lockPixels()
        try {
            // The block's result becomes the return value only after the finally clause has
            // unlocked.
            return block(pixels)
        } finally {
            // Runs whether block returns or throws, so each successful lock is paired with exactly
            // one unlock.
            unlockPixels()
        }
    }

    /** Resizes the surface to the specified width and height in pixels. */
    public fun resize(width: Int, height: Int): Unit = UlSurface.ulSurfaceResize(ptr, width, height)

    /**
     * The rectangular dirty bounds since the last [clearDirtyBounds] call. Set it after manually
     * modifying pixels.
     */
    public var dirtyBounds: IntRect
        get() = Arena.ofConfined().use { arena ->
            IntRect.read(UlSurface.ulSurfaceGetDirtyBounds(arena, ptr))
        }
        set(value) = Arena.ofConfined().use { arena ->
            val rect = arena.allocate(Layouts.INT_RECT)
            // The rect struct is filled before the native call reads it, and both happen inside
            // use because the confined arena frees the allocation when use ends.
            value.write(rect)
            UlSurface.ulSurfaceSetDirtyBounds(ptr, rect)
        }

    /** Clears the dirty bounds (marks the surface fully clean). */
    public fun clearDirtyBounds(): Unit = UlSurface.ulSurfaceClearDirtyBounds(ptr)

    // Not owned — nothing to destroy.
    override fun destroy(handle: MemorySegment) = Unit
}
