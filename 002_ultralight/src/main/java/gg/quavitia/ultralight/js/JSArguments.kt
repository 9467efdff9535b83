/*
 * Presents a native callback's argument array as a read-only List of JSValue. The raw addresses
 * are copied once, and each get wraps the stored address through the context.
 */
package gg.quavitia.ultralight.js

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * The arguments of a JavaScript function call ([JSCallAsFunctionHandler] / [JSCallAsConstructorHandler]).
 *
 * The argument addresses are copied into a [LongArray] at construction. It is a [List], so
 * `args.size` / `args[i]` / iteration work.
 */
class JSArguments(val context: JSContext, private val refs: LongArray) : AbstractList<JSValue>() {
    /** Convenience constructor from a raw argument array (count + pointer), as JavaScriptCore passes them. */
    constructor(context: JSContext, count: Long, arguments: MemorySegment) :
        this(context, readRefs(count, arguments))

    override val size: Int get() = refs.size

    override fun get(index: Int): JSValue {
        // The explicit check produces the standard List exception, including the index and the
        // size.
        if (index < 0 || index >= refs.size) throw IndexOutOfBoundsException("Index: $index, Size: ${refs.size}")
        return context.wrap(MemorySegment.ofAddress(refs[index]))
    }

    /** The argument at [index], or the undefined value if there is none. */
    fun getOrUndefined(index: Int): JSValue = if (index in refs.indices) get(index) else context.undefined()

    private companion object {
        /** Copies the raw [count] argument addresses out of the callback's [arguments] array. */
        fun readRefs(count: Long, arguments: MemorySegment): LongArray {
            // A zero or negative count, or a null array pointer, yields an empty list.
            if (count <= 0 || arguments.address() == 0L) return LongArray(0)
            // The incoming pointer has no size, so it is widened to count pointers; for example, 3
            // arguments with 8-byte addresses gives 24 bytes.
            val buffer = arguments.reinterpret(count * ValueLayout.ADDRESS.byteSize())
            // Each slot is read as a 64-bit long at offset index times the address size.
            return LongArray(count.toInt()) { buffer.get(ValueLayout.JAVA_LONG, it * ValueLayout.ADDRESS.byteSize()) }
        }
    }
}
