/*
 * Holds one host object's class spec and a mutable data slot; Volatile keeps writes to that slot
 * visible to other threads.
 */
package gg.quavitia.ultralight.js

/**
 * The per-instance `privateData` of a host object: its [spec] and the host's mutable [data] slot.
 */
@PublishedApi
internal class HostObjectRecord(val spec: JSClassSpec, data: Any?) {
    @Volatile var data: Any? = data

    /**
     * [spec]'s step at [depth], or null if that depth exceeds the chain ([JSClassSpec.atDepth]).
     */
    fun specAt(depth: Int): JSClassSpec? = spec.atDepth(depth)
}
