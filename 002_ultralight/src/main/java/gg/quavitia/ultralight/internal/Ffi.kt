/*
 * Bridges Kotlin and the native Ultralight string API through the foreign memory API. The guarded
 * helpers catch any Throwable, pass it to Ultralight.reportUncaught and return a fallback instead.
 * newUlString creates a ULString the caller owns, withUlString pairs it with ulDestroyString, and
 * ulStringToKotlin copies UTF-8 bytes back out.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlString
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import kotlin.text.Charsets

/**
 * Runs [block] but reports any [Throwable] to [Ultralight.reportUncaught] instead of propagating
 * it, returning [default] in that case.
 */
internal inline fun <R> guarded(default: R, block: () -> R): R =
    try {
        block()
    } catch (t: Throwable) {
        // The throwable is not rethrown, so the caller only ever sees the default value.
        Ultralight.reportUncaught(t)
        default
    }

/** Like [guarded] but for `Unit`-returning blocks. */
internal inline fun guardedUnit(block: () -> Unit) {
    try {
        block()
    } catch (t: Throwable) {
        Ultralight.reportUncaught(t)
    }
}

/** Like [guarded] but computes the default lazily via [fallback]. */
internal inline fun <R> guardedElse(fallback: () -> R, block: () -> R): R =
    try {
        block()
    } catch (t: Throwable) {
        Ultralight.reportUncaught(t)
        fallback()
    }

/** Converts a native `ULString` (UTF-8) back to a Kotlin [String]; null/empty → empty string. */
internal fun MemorySegment.ulStringToKotlin(): String {
    if (this == MemorySegment.NULL || address() == 0L) return ""
    val length = UlString.ulStringGetLength(this)
    if (length == 0L) return ""
    // The returned data pointer has no usable size, so it is sized to length before its bytes are
    // copied out.
    val data = UlString.ulStringGetData(this).reinterpret(length)
    return String(data.toArray(ValueLayout.JAVA_BYTE), Charsets.UTF_8)
}

/** Function form of [ulStringToKotlin]. */
@JvmName("ulStringToKotlinOf")
internal fun ulStringToKotlin(s: MemorySegment): String = s.ulStringToKotlin()

/** Creates a new native `ULString` holding a copy of [value]; the caller must destroy it. */
internal fun newUlString(value: String): MemorySegment =
    Arena.ofConfined().use { arena ->
        val utf8 = arena.allocateFrom(value)
        // allocateFrom writes a NUL-terminated UTF-8 copy, so subtracting one drops the
        // terminator: "héllo" is 6 bytes in a 7-byte segment, giving length 6. The arena closes on
        // return, so this buffer is freed right after the call.
        UlString.ulCreateStringUTF8(utf8, utf8.byteSize() - 1)
    }

/** Extension form of [newUlString]. */
@JvmName("newUlStringExt")
internal fun String.newUlString(): MemorySegment = newUlString(this)

/** Passes a temporary `ULString` for [value] to [block] and destroys it afterwards. */
internal inline fun <R> withUlString(value: String, block: (MemorySegment) -> R): R {
    val s = newUlString(value)
    // The finally block destroys the string even if block throws, so block must not keep the
    // segment after it returns.
    try {
        return block(s)
    } finally {
        UlString.ulDestroyString(s)
    }
}

/** Like [withUlString], but passes [MemorySegment.NULL] without touching a real `ULString`. */
internal inline fun <R> withUlStringOrNull(value: String?, block: (MemorySegment) -> R): R =
    if (value == null) {
        block(MemorySegment.NULL)
    } else {
        withUlString(value, block)
    }

/** Re-interprets this pointer with the given [size]; a null pointer yields [MemorySegment.NULL]. */
internal fun MemorySegment.sized(size: Long): MemorySegment =
    if (address() == 0L) MemorySegment.NULL else reinterpret(size)

/** Whether this native pointer is a null pointer. */
internal val MemorySegment.isNull: Boolean get() = address() == 0L

/** Reads the [index]th pointer element from a pointer array segment. */
internal fun MemorySegment.pointerAt(index: Long): MemorySegment =
    get(ValueLayout.ADDRESS, index * ValueLayout.ADDRESS.byteSize())

/**
 * Encodes a flag as byte 1 or 0 for native fields.
 */
internal fun Boolean.toByte(): Byte = if (this) 1.toByte() else 0.toByte()

/**
 * Stores each pointer at index times pointer width from offset 0, so the segment must hold
 * pointers.size entries or set throws.
 */
internal fun MemorySegment.setPointers(vararg pointers: MemorySegment) {
    pointers.forEachIndexed { idx, p ->
        this.set(ValueLayout.ADDRESS, idx * ValueLayout.ADDRESS.byteSize(), p)
    }
}
