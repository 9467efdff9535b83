/*
 * Wraps a native Ultralight buffer that is made either by copying data into native memory or by
 * wrapping caller memory without a copy. Owned buffers are destroyed through destroy, while
 * release hands the handle on.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.BufferCallbacks
import gg.quavitia.ultralight.internal.raw.UlBuffer
import gg.quavitia.ultralight.internal.sized
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

public class Buffer internal constructor(handle: MemorySegment, owned: Boolean) :
    NativeResource(handle, owned) {

    /**
     * Re-read on each access, and the segment's length comes from size.
     */
    public val data: MemorySegment get() = UlBuffer.ulBufferGetData(ptr).sized(size)

    public val size: Long get() = UlBuffer.ulBufferGetSize(ptr)

    public val ownsData: Boolean get() = UlBuffer.ulBufferOwnsData(ptr)

    /**
     * Copies size bytes into a new heap array, so the result is independent of the native memory.
     */
    public fun toByteArray(): ByteArray = data.toArray(ValueLayout.JAVA_BYTE)

    /**
     * Releases ownership of the native buffer and returns the underlying handle without destroying
     * it.
     */
    internal fun release(): MemorySegment {
        // The handle is read before markReleased so that it can still be returned.
        val handle = nativeHandle
        markReleased()
        return handle
    }

    override fun destroy(handle: MemorySegment) = UlBuffer.ulDestroyBuffer(handle)

    public companion object {
        /** Copies [data] into a new buffer. */
        public fun copyOf(data: MemorySegment): Buffer {
            Ultralight.ensureLoaded()
            return Buffer(
                UlBuffer.ulCreateBufferFromCopy(data, data.byteSize()),
                owned = true,
            )
        }

        // The temporary arena closes once the call returns, so this relies on the delegate copying
        // the bytes into native memory.
        public fun copyOf(bytes: ByteArray): Buffer =
            Arena.ofConfined().use { arena ->
                copyOf(arena.allocateFrom(ValueLayout.JAVA_BYTE, *bytes))
            }

        /**
         * Wrap native data without copying. [onDestroy], if given, is invoked when the native
         * buffer is destroyed.
         */
        public fun wrap(data: MemorySegment, onDestroy: (() -> Unit)? = null): Buffer {
            Ultralight.ensureLoaded()
            // With no callback, id 0 is used and the destroy stub is left NULL, so no callback is
            // registered.
            val id = if (onDestroy != null) BufferCallbacks.callbacks.register(onDestroy) else 0L
            return Buffer(
                UlBuffer.ulCreateBuffer(
                    data,
                    data.byteSize(),
                    BufferCallbacks.callbacks.token(id),
                    if (onDestroy != null) BufferCallbacks.destroyStub else MemorySegment.NULL,
                ),
                owned = true,
            )
        }
    }
}
