/*
 * Wraps a native JavaScriptCore context group pointer as a NativeResource. Both create and retain
 * produce owning wrappers. destroy releases one reference, so each owned wrapper balances exactly
 * one create or retain call.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.NativeResource
import gg.quavitia.ultralight.internal.raw.JsContext
import java.lang.foreign.MemorySegment

/**
 * Shared JavaScript heap boundary.
 */
public class JSContextGroup(
    handle: MemorySegment,
    owned: Boolean,
) : NativeResource(handle, owned) {
    /** Returns another owner of the same group pointer. */
    public fun retain(): JSContextGroup =
        JSContextGroup(JsContext.JSContextGroupRetain(ptr), owned = true)

    override fun destroy(handle: MemorySegment) {
        JsContext.JSContextGroupRelease(handle)
    }

    public companion object {
        /** Creates a new context group. */
        public fun create(): JSContextGroup =
            JSContextGroup(JsContext.JSContextGroupCreate(), owned = true)
    }
}
