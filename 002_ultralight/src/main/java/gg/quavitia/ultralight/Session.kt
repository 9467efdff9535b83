/*
 * Wraps a native session handle. Every property calls into UlSession on each access rather than
 * caching the result, and destroy frees the handle through ulDestroySession.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.ulStringToKotlin
import gg.quavitia.ultralight.internal.raw.UlSession
import java.lang.foreign.MemorySegment

/**
 * Represents a Session.
 */
public class Session internal constructor(
    handle: MemorySegment,
    owned: Boolean,
) : NativeResource(handle, owned) {
    public val isPersistent: Boolean get() = UlSession.ulSessionIsPersistent(ptr)

    /**
     * The native name is converted to a Kotlin String by ulStringToKotlin. diskPath below is read
     * the same way.
     */
    public val name: String get() = ulStringToKotlin(UlSession.ulSessionGetName(ptr))

    public val id: Long get() = UlSession.ulSessionGetId(ptr)

    public val diskPath: String get() = ulStringToKotlin(UlSession.ulSessionGetDiskPath(ptr))

    override fun destroy(handle: MemorySegment) = UlSession.ulDestroySession(handle)
}
