/*
 * Turns a JS value into nulls, booleans, numbers, strings, lists and insertion-ordered maps by
 * recursive descent, and keeps functions, dates and symbols as they are. Each nested object or
 * array adds one to the depth. The path set holds only the current chain of ancestors, so it is
 * shared state for one conversion and is empty again when convert returns.
 */
package gg.quavitia.ultralight.js

import java.util.HashSet
import java.util.LinkedHashMap

/**
 * Copies a JS value into plain Kotlin data.
 *
 * Objects are visited recursively and bounded by `maxDepth`; cycles are rejected. Functions and
 * dates are returned as-is, since they have no plain form. Symbols are returned as [JSValue].
 */
internal class KotlinConverter(private val maxDepth: Int) {
    /** Addresses of the objects currently being converted, used to detect cycles. */
    private val path = HashSet<Long>()

    fun convert(value: JSValue): Any? = convert(value, depth = 0)

    private fun convert(value: JSValue, depth: Int): Any? =
        when (value.type) {
            JSType.UNDEFINED,
            JSType.NULL -> null
            JSType.BOOLEAN -> value.toBoolean()
            JSType.NUMBER -> value.toNumber()
            JSType.STRING -> value.toStringValue()
            // symbols have no plain form and are returned as-is
            JSType.SYMBOL -> value
            JSType.OBJECT -> convertObject(value as? JSObject ?: value.toObject(), depth)
        }

    private fun convertObject(obj: JSObject, depth: Int): Any? {
        if (obj.isFunction() || obj.isDate) return obj
        // Only objects count toward the limit: with maxDepth 2, [[1]] converts, but [[[1]]] throws
        // when the innermost array is reached at depth 2.
        if (depth >= maxDepth) {
            throw IllegalArgumentException("The value is nested deeper than $maxDepth levels")
        }

        val id = obj.ref.address()
        require(path.add(id)) { "The value contains a cycle" }
        try {
            return if (obj.isArray) {
                List(obj.length) { convert(obj.get(it), depth + 1) }
            } else {
                // LinkedHashMap keeps the property order.
                val result = LinkedHashMap<String, Any?>()
                for (key in obj.propertyNames) result.put(key, convert(obj.get(key), depth + 1))
                result
            }
        } finally {
            // Removing the address on the way out lets the same object appear twice as siblings
            // without being taken for a cycle.
            path.remove(id)
        }
    }
}
