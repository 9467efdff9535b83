/*
 * Base for wrappers of native handles. close runs beforeDestroy and, only for owned handles,
 * destroy, at most once. ptr refuses closed handles.
 */
package gg.quavitia.ultralight

import java.lang.foreign.MemorySegment

abstract class NativeResource(
    private val handle: MemorySegment,
    private val owned: Boolean,
) : AutoCloseable {
    @Volatile
    private var closed: Boolean = false

    val nativeHandle: MemorySegment get() = handle

    val isClosed: Boolean get() = closed

    /**
     * Native calls take the handle from here, so use after close throws IllegalStateException.
     */
    internal val ptr: MemorySegment
        get() {
            check(!closed) { "${this::class.simpleName} has already been closed" }
            return handle
        }

    final override fun close() {
        // Calls after the first do nothing.
        if (closed) return
        closed = true
        beforeDestroy()
        if (owned) {
            destroy(handle)
        }
    }

    /**
     * Marks the resource closed without calling destroy, so ptr then throws and close does
     * nothing.
     */
    internal fun markReleased() {
        closed = true
    }

    internal open fun beforeDestroy() {}

    internal abstract fun destroy(handle: MemorySegment)

    /**
     * Equal when the concrete class and the native address match, so two wrappers over one handle
     * compare equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (
            other is NativeResource &&
                other.javaClass == javaClass &&
                other.handle.address() == handle.address()
        )

    override fun hashCode(): Int = handle.address().hashCode()

    override fun toString(): String =
        "${this::class.simpleName}(0x${handle.address().toString(16)})"
}
