/*
 * Converts text between Java strings and native JS string handles through the Foreign Function &
 * Memory API. newJSString copies the string's UTF-16 chars into a short-lived buffer and creates a
 * native handle from it. withJSString and withJSStringOrNull tie that handle to a block and
 * release it in a finally. readJSString copies chars back out without releasing the handle, while
 * takeJSString also releases it. Each handle from newJSString must reach JSStringRelease exactly
 * once.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.raw.JsString
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/** Creates a native JS string from a Java [String]; release it with `JsString.JSStringRelease` or use [withJSString]. */
fun newJSString(value: String): MemorySegment =
    Arena.ofConfined().use { arena ->
        val buffer = arena.allocate(value.length.toLong() * 2, 2)
        // Each Java char is one two-byte UTF-16 unit, so "hello" needs 5 × 2 = 10 bytes.
        val chars = value.toCharArray()
        MemorySegment.copy(chars, 0, buffer, ValueLayout.JAVA_CHAR, 0, chars.size)
        // The arena frees the buffer when use ends, so the handle has to be created here while the
        // buffer is still live.
        JsString.JSStringCreateWithCharacters(buffer, value.length.toLong())
    }

/** Creates a temporary JS string for [value], runs [block] with it, then releases it. */
internal inline fun <R> withJSString(value: String, block: (MemorySegment) -> R): R {
    // The handle is created before the try, so a failed creation never reaches JSStringRelease.
    val string = newJSString(value)
    try {
        return block(string)
    } finally {
        JsString.JSStringRelease(string)
    }
}

/** Creates a temporary JS string for [value] (or `NULL`), runs [block], then releases it. */
internal inline fun <R> withJSStringOrNull(value: String?, block: (MemorySegment) -> R): R {
    // A null value skips both creation and release, and the block gets MemorySegment.NULL.
    if (value == null) return block(MemorySegment.NULL)
    val string = newJSString(value)
    try {
        return block(string)
    } finally {
        JsString.JSStringRelease(string)
    }
}

/** Reads a JS string into a Java [String] (does not release it — see [takeJSString] for the owning variant). */
fun MemorySegment.readJSString(): String {
    // A null handle and an empty string both come back as "", so callers can't tell them apart
    // here.
    if (isNull) return ""
    val length = JsString.JSStringGetLength(this).toInt()
    if (length == 0) return ""
    // The returned pointer has no size, so it is reinterpreted to length × 2 bytes to allow a
    // bounds-checked copy; a length of 3 gives 6 bytes.
    val buffer = JsString.JSStringGetCharactersPtr(this).reinterpret(length.toLong() * 2)
    val chars = CharArray(length)
    MemorySegment.copy(buffer, ValueLayout.JAVA_CHAR, 0, chars, 0, length)
    return String(chars)
}

/** Reads a JS string into a Java [String] and releases it; returns `null` for a `NULL` handle. */
fun MemorySegment.takeJSString(): String? {
    // This returns before the try, so a null handle is never released.
    if (isNull) return null
    try {
        return readJSString()
    } finally {
        // The handle is released even if reading throws.
        JsString.JSStringRelease(this)
    }
}
