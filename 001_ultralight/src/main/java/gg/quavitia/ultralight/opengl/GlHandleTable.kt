/*
 * Maps positive integer ids to values through an array indexed directly by id, which grows on set
 * but never shrinks.
 */
package gg.quavitia.ultralight.opengl

internal class GlHandleTable<T : Any> {
    private var entries = arrayOfNulls<Any>(64)

    val size: Int get() = entries.size

    @Suppress("UNCHECKED_CAST")
    operator fun get(id: Int): T? {
        // Ids at or below zero, or past the array end, read as null instead of throwing.
        return if (id <= 0 || id >= entries.size) null else entries[id] as T?
    }

    operator fun set(id: Int, value: T?) {
        require(id > 0) { "Ids start at 1" }
        // Example: with 64 slots, setting id 70 grows the array to max(71, 128) = 128 slots.
        if (id >= entries.size) entries = entries.copyOf(maxOf(id + 1, entries.size * 2))
        entries[id] = value
    }

    fun remove(id: Int): T? {
        val value = get(id)
        if (value != null) entries[id] = null
        return value
    }

    inline fun forEach(action: (Int, T) -> Unit) {
        // Empty slots are skipped, and slot 0 is never visited because ids start at 1.
        for (id in 1 until size) get(id)?.let { action(id, it) }
    }

    fun clear() {
        entries.fill(null)
    }
}
