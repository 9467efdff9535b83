/*
 * Wraps a JavaScriptCore global context reference and tracks whether this handle must release it.
 * Handles from `create`, `createInGroup` and `retain` are owned, and each releases its reference
 * exactly once on `close`. Every retained handle is separate and must be closed on its own. `name`
 * and `isInspectable` read and write the native context directly on every access, with no caching.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.raw.JsContext
import gg.quavitia.ultralight.internal.raw.JsString
import java.lang.foreign.MemorySegment

/**
 * A JavaScript global execution context.
 *
 * An owned instance (created by [create], [createInGroup] or [retain])
 * releases its native reference on [close]; a non-owned instance only marks
 * itself closed.
 */
public class JSGlobalContext internal constructor(
    ref: MemorySegment,
    /** Whether [close] releases [ref]. */
    private val owned: Boolean,
) : JSContext(ref), AutoCloseable {
    /**
     * Volatile makes a `close` on one thread visible to `retain` and `isClosed` on others.
     */
    @Volatile
    private var closed = false

    /** True once [close] has been called. */
    public val isClosed: Boolean get() = closed

    /** The global context's name, or `null` when it has none. */
    public var name: String?
        get() = JsContext.JSGlobalContextCopyName(ref).takeJSString()
        set(value) {
            if (value == null) {
                // Passing a NULL string clears the context's name.
                JsContext.JSGlobalContextSetName(ref, MemorySegment.NULL)
            } else {
                val jsName = newJSString(value)
                // The temporary JSString is released in `finally`, both after the call returns and
                // when it throws.
                try {
                    JsContext.JSGlobalContextSetName(ref, jsName)
                } finally {
                    JsString.JSStringRelease(jsName)
                }
            }
        }

    /** Whether this context can be inspected by a debugger. */
    public var isInspectable: Boolean
        get() = JsContext.JSGlobalContextIsInspectable(ref)
        set(value) = JsContext.JSGlobalContextSetInspectable(ref, value)

    /**
     * Creates a new owned handle to this context through
     * `JSGlobalContextRetain`.
     *
     * @throws IllegalStateException if this context has already been closed.
     */
    public fun retain(): JSGlobalContext {
        // A closed owned handle may already have released `ref`, so it is not retained again.
        check(!closed) { "The context has already been closed" }
        // The new handle shares the same `ref` but holds its own retain, which only its own
        // `close` releases.
        return JSGlobalContext(JsContext.JSGlobalContextRetain(ref), owned = true)
    }

    /**
     * Marks this context closed and releases its native reference if it is
     * owned; later calls do nothing.
     */
    override fun close() {
        if (closed) return
        // The flag is set before releasing, so a repeated call returns early instead of releasing
        // twice.
        closed = true
        if (owned) JsContext.JSGlobalContextRelease(ref)
    }

    public companion object {
        /**
         * Creates a new global execution context.
         *
         * @param globalObjectClass class of the global object, or `null`.
         * @param globalObjectData private data to attach to the global object;
         *   `null` is permitted.
         */
        public fun create(globalObjectClass: JSClass? = null, globalObjectData: Any? = null): JSGlobalContext {
            // A null class is passed as NULL to the native create call.
            val context = JSGlobalContext(
                ref = JsContext.JSGlobalContextCreate(globalObjectClass?.nativeHandle ?: MemorySegment.NULL),
                owned = true,
            )
            // Callers receive whatever `attachGlobalObjectData` returns for this context, class
            // and data.
            return context.attachGlobalObjectData(globalObjectClass, globalObjectData)
        }

        /**
         * Creates a new global execution context inside the given [group].
         *
         * @param group the context group, or `null`.
         * @param globalObjectClass class of the global object, or `null`.
         * @param globalObjectData private data to attach to the global object;
         *   `null` is permitted.
         */
        public fun createInGroup(
            group: JSContextGroup? = null,
            globalObjectClass: JSClass? = null,
            globalObjectData: Any? = null,
        ): JSGlobalContext {
            // A null group or class is passed to the native call as NULL.
            val context = JSGlobalContext(
                ref = JsContext.JSGlobalContextCreateInGroup(
                    group?.nativeHandle ?: MemorySegment.NULL,
                    globalObjectClass?.nativeHandle ?: MemorySegment.NULL,
                ),
                owned = true,
            )
            return context.attachGlobalObjectData(globalObjectClass, globalObjectData)
        }
    }
}
