/*
 * Converts Kotlin values into JavaScript values, recursing through iterables, sequences, object
 * arrays and maps. Each container passes through enter before its elements are converted. enter
 * caps nesting at 64 levels and tracks, by identity, the containers on the current path so that
 * cycles are rejected. Containers leave the path in finally blocks, so the set only ever holds the
 * ancestors of the value being converted.
 */
package gg.quavitia.ultralight.js

import java.time.Instant
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap

private const val MAX_CONVERSION_DEPTH = 64

internal fun JSContext.convertToJS(
    source: Any?,
    depth: Int,
    path: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap()),
): JSValue = when (source) {
    // A Kotlin null becomes JavaScript null, while Unit below becomes undefined. An existing
    // JSValue is passed through unchanged.
    null -> nullValue()
    Unit -> undefined()
    is JSValue -> source
    is Boolean -> value(source)
    is Number -> value(source.toDouble())
    is Char -> value(source.toString())
    is CharSequence -> value(source.toString())
    is ByteArray -> makeUint8Array(source)
    is Instant -> makeDate(source)
    is Date -> makeDate(source.time)
    is Iterable<*> -> convertContainer(source, depth, path) {
        makeArray(it)
    }

    is Sequence<*> -> convertContainer(source, depth, path) {
        makeArray(it)
    }

    is Array<*> -> convertContainer(source, depth, path) {
        makeArray(it)
    }

    is IntArray -> makeArray(source.asList())
    is LongArray -> makeArray(source.asList())
    is ShortArray -> makeArray(source.asList())
    is FloatArray -> makeArray(source.asList())
    is DoubleArray -> makeArray(source.asList())
    is BooleanArray -> makeArray(source.asList())

    is Map<*, *> -> convertMap(source, depth, path)
    else -> throw IllegalArgumentException(
        "Cannot convert ${source::class.qualifiedName} to a JavaScript value"
    )
}

private fun JSContext.convertContainer(
    container: Any,
    depth: Int,
    path: MutableSet<Any>,
    build: (List<JSValue>) -> JSObject,
): JSValue {
    enter(container, depth, path)
    try {
        val values = when (container) {
            is Iterable<*> -> container.map { convertToJS(it, depth + 1, path) }
            is Sequence<*> -> container.map { convertToJS(it, depth + 1, path) }.toList()
            is Array<*> -> container.map { convertToJS(it, depth + 1, path) }
            else -> throw IllegalArgumentException("Not a container: ${container::class}")
        }
        return build(values)
    } finally {
        // Because the container is removed once its subtree is done, the same list used twice as
        // siblings is converted twice rather than being reported as a cycle.
        path.remove(container)
    }
}

private fun JSContext.convertMap(
    map: Map<*, *>,
    depth: Int,
    path: MutableSet<Any>,
): JSValue {
    enter(map, depth, path)
    try {
        val result = makeObject()
        for ((key, entryValue) in map) {
            // Keys are stringified, so distinct keys such as 1 and "1" both map to the property
            // "1", and a null key becomes "null".
            result.set(key.toString(), convertToJS(entryValue, depth + 1, path))
        }
        return result
    } finally {
        path.remove(map)
    }
}

/**
 * Depth grows only at containers, so with a starting depth of 0, a list nested 64 levels deep
 * fails this check.
 */
private fun enter(container: Any, depth: Int, path: MutableSet<Any>) {
    require(depth < MAX_CONVERSION_DEPTH) {
        "The value is nested deeper than $MAX_CONVERSION_DEPTH levels"
    }
    // The set compares by identity, so two equal but distinct lists nested inside each other are
    // not treated as a cycle.
    require(path.add(container)) {
        "The value contains a cycle"
    }
}
