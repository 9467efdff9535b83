/*
 * Wraps a HandleTable so records go in and come out by token. Lookups filter by the expected type,
 * and a zero address is treated as having no record.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.HandleTable
import java.lang.foreign.MemorySegment

/**
 * The host-side registry that ties JavaScript objects to their Kotlin data.
 *
 * Host functions and host objects are tagged in JavaScriptCore with a token: the `privateData` they
 * keep. When JavaScriptCore hands the object back to our callbacks ([HostFunctionStubs]), we recover
 * the Kotlin record by that token from [table].
 *
 * When the object is released, its entry is removed from [table] so the Kotlin data can be garbage
 * collected.
 */
internal object HostRegistry {
    val table = HandleTable<Any>()

    /** Registers [record] and returns a non-null token for JavaScriptCore to store as privateData. */
    fun token(record: Any): MemorySegment = table.token(table.register(record))

    /** Resolves a private-data token back to its record, or `null` if unknown or not a [T]. */
    inline fun <reified T : Any> lookup(token: MemorySegment): T? {
        // as? returns null when the record has a different type, for example a HostFunctionRecord
        // looked up as a HostObjectRecord.
        return table.get(token) as? T
    }

    /** Releases the registration for [token] and returns its record. */
    fun release(token: MemorySegment): Any? {
        // A zero address means no privateData was stored, so the table is not touched.
        if (token.address() == 0L) return null
        return table.remove(token.address())
    }

    /** The host record behind a regular host object, or null for non-host objects. */
    fun objectRecord(obj: MemorySegment): HostObjectRecord? {
        // A null object pointer has no privateData to read.
        if (obj.address() == 0L) return null
        return lookup(Jsc.privateData(obj))
    }
}
