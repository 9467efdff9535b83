/*
 * Exposes the native JSString functions as plain Kotlin calls through the foreign function API.
 * Each method handle is looked up once when the object is first touched. Each public method
 * forwards its arguments with invokeExact and casts the result to the carrier type named in its
 * descriptor, and a mismatched cast fails at call time. Strings from the create functions are
 * reference-counted handles that pair with JSStringRelease.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle

internal object JsString {
    /**
     * The length argument counts UTF-16 code units, not bytes, so the chars segment must hold at
     * least twice that many bytes.
     */
    private val h_JSStringCreateWithCharacters: MethodHandle = Native.downcall(
        "JSStringCreateWithCharacters",
        FunctionDescriptor.of(
            ADDRESS,
            ADDRESS,
            JAVA_LONG,
        ),
    )

    /**
     * Takes a null-terminated UTF-8 buffer and returns a new string handle that the caller owns.
     */
    private val h_JSStringCreateWithUTF8CString: MethodHandle = Native.downcall(
        "JSStringCreateWithUTF8CString",
        FunctionDescriptor.of(
            ADDRESS,
            ADDRESS,
        ),
    )

    private val h_JSStringRetain: MethodHandle = Native.downcall(
        "JSStringRetain",
        FunctionDescriptor.of(
            ADDRESS,
            ADDRESS,
        ),
    )

    /**
     * Each create or retain call needs one matching release, or the native string is never freed.
     */
    private val h_JSStringRelease: MethodHandle = Native.downcall(
        "JSStringRelease",
        FunctionDescriptor.ofVoid(
            ADDRESS,
        ),
    )

    private val h_JSStringGetLength: MethodHandle = Native.downcall(
        "JSStringGetLength",
        FunctionDescriptor.of(
            JAVA_LONG,
            ADDRESS,
        ),
    )

    /**
     * The returned address points into the string's own storage and stays valid only while the
     * string is retained.
     */
    private val h_JSStringGetCharactersPtr: MethodHandle = Native.downcall(
        "JSStringGetCharactersPtr",
        FunctionDescriptor.of(
            ADDRESS,
            ADDRESS,
        ),
    )

    private val h_JSStringGetMaximumUTF8CStringSize: MethodHandle = Native.downcall(
        "JSStringGetMaximumUTF8CStringSize",
        FunctionDescriptor.of(
            JAVA_LONG,
            ADDRESS,
        ),
    )

    /**
     * The buffer should be at least JSStringGetMaximumUTF8CStringSize bytes long so that the
     * output and its terminating null fit.
     */
    private val h_JSStringGetUTF8CString: MethodHandle = Native.downcall(
        "JSStringGetUTF8CString",
        FunctionDescriptor.of(
            JAVA_LONG,
            ADDRESS,
            ADDRESS,
            JAVA_LONG,
        ),
    )

    private val h_JSStringIsEqual: MethodHandle = Native.downcall(
        "JSStringIsEqual",
        FunctionDescriptor.of(
            JAVA_BOOLEAN,
            ADDRESS,
            ADDRESS,
        ),
    )

    private val h_JSStringIsEqualToUTF8CString: MethodHandle = Native.downcall(
        "JSStringIsEqualToUTF8CString",
        FunctionDescriptor.of(
            JAVA_BOOLEAN,
            ADDRESS,
            ADDRESS,
        ),
    )

    fun JSStringCreateWithCharacters(chars: MemorySegment, numChars: Long): MemorySegment =
        h_JSStringCreateWithCharacters.invokeExact(chars, numChars) as MemorySegment

    fun JSStringCreateWithUTF8CString(string: MemorySegment): MemorySegment =
        h_JSStringCreateWithUTF8CString.invokeExact(string) as MemorySegment

    fun JSStringRetain(string: MemorySegment): MemorySegment =
        h_JSStringRetain.invokeExact(string) as MemorySegment

    /**
     * ofVoid has no return carrier, so the result of invokeExact is not cast here.
     */
    fun JSStringRelease(string: MemorySegment) {
        h_JSStringRelease.invokeExact(string)
    }

    fun JSStringGetLength(string: MemorySegment): Long =
        h_JSStringGetLength.invokeExact(string) as Long

    /**
     * A plain ADDRESS return gives a zero-length segment, so it must be reinterpreted to
     * JSStringGetLength times two bytes before reading.
     */
    fun JSStringGetCharactersPtr(string: MemorySegment): MemorySegment =
        h_JSStringGetCharactersPtr.invokeExact(string) as MemorySegment

    fun JSStringGetMaximumUTF8CStringSize(string: MemorySegment): Long =
        h_JSStringGetMaximumUTF8CStringSize.invokeExact(string) as Long

    /**
     * Returns the number of bytes written, counting the terminating null.
     */
    fun JSStringGetUTF8CString(string: MemorySegment, buffer: MemorySegment, bufferSize: Long): Long =
        h_JSStringGetUTF8CString.invokeExact(string, buffer, bufferSize) as Long

    fun JSStringIsEqual(a: MemorySegment, b: MemorySegment): Boolean =
        h_JSStringIsEqual.invokeExact(a, b) as Boolean

    /**
     * b is a null-terminated UTF-8 buffer rather than a string handle, which avoids creating and
     * releasing a temporary string for the comparison.
     */
    fun JSStringIsEqualToUTF8CString(a: MemorySegment, b: MemorySegment): Boolean =
        h_JSStringIsEqualToUTF8CString.invokeExact(a, b) as Boolean
}
