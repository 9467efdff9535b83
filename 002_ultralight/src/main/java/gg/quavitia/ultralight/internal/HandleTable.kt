/*
 * Maps long ids to objects so native code can hold an id as a void* and return it later. register
 * stores a value under a fresh id, token turns that id into a MemorySegment address,
 * get(MemorySegment) reads the address back, and remove drops the entry.
 */
package gg.quavitia.ultralight.internal

import java.lang.foreign.MemorySegment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Thread-safe registry for keeping a Kotlin/JVM object alive across the native boundary.
 *
 * To bridge a Kotlin lambda or a JVM object to a C callback (upcall), we must provide a
 * `void*` token that remains valid for the entire lifetime of the native object. That token
 * is simply a monotonic `long` ID used as a native address.
 *
 * When the callback fires, we use the ID to look up the original JVM object.
 */
internal class HandleTable<T : Any> {

    /**
     * The concurrent map lets register, lookups and remove run on different threads, and a value
     * stays reachable until it is removed.
     */
    private val entries: ConcurrentHashMap<Long, T> = ConcurrentHashMap()
    /**
     * Starting at 1 means no id equals the NULL address. Ids run 1, 2, 3 and so on and are never
     * reused after a remove.
     */
    private val nextId: AtomicLong = AtomicLong(1L)

    /**
     * Registers [value] and returns its newly-assigned non-zero integer ID.
     */
    fun register(value: T): Long {
        // The atomic increment gives concurrent callers distinct ids.
        val id = nextId.getAndIncrement()
        entries[id] = value
        return id
    }

    /**
     * Returns the object associated with [id], or `null` if there is none.
     */
    fun get(id: Long): T? =
        entries[id]

    /**
     * Returns the object associated with [userData], or `null` if there is none.
     */
    operator fun get(userData: MemorySegment): T? =
        entries[userData.address()]

    /**
     * Removes the object associated with [id] and returns it.
     */
    fun remove(id: Long): T? =
        entries.remove(id)

    /**
     * Returns an opaque token for [id] that can be passed as `userData` across FFM.
     */
    fun token(id: Long): MemorySegment =
        MemorySegment.ofAddress(id)
}
