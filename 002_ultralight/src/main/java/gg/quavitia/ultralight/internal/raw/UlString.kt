/*
 * Thin Kotlin bindings over Ultralight's native string API. Each private field holds a method
 * handle built from a symbol name and a function descriptor, and each public function passes its
 * arguments to one handle and casts the result. Strings travel only as raw MemorySegment pointers,
 * and nothing here frees them: releasing one goes through ulDestroyString.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Being a Kotlin object, its fields are set up on first access, so the first call to any wrapper
 * builds all ten handles at once.
 */
internal object UlString {
  private val h_ulCreateString = Native.downcall(
    "ulCreateString",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  /**
   * The length is a 64-bit value, matching JAVA_LONG in the descriptor.
   */
  private val h_ulCreateStringUTF8 = Native.downcall(
    "ulCreateStringUTF8",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
  )

  private val h_ulCreateStringUTF16 = Native.downcall(
    "ulCreateStringUTF16",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG),
  )

  private val h_ulCreateStringFromCopy = Native.downcall(
    "ulCreateStringFromCopy",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  private val h_ulDestroyString = Native.downcall(
    "ulDestroyString",
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
  )

  private val h_ulStringGetData = Native.downcall(
    "ulStringGetData",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  private val h_ulStringGetLength = Native.downcall(
    "ulStringGetLength",
    FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS),
  )

  private val h_ulStringIsEmpty = Native.downcall(
    "ulStringIsEmpty",
    FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS),
  )

  private val h_ulStringAssignString = Native.downcall(
    "ulStringAssignString",
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  private val h_ulStringAssignCString = Native.downcall(
    "ulStringAssignCString",
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  /**
   * invokeExact demands an exact type match, so the cast to MemorySegment fixes the call's
   * expected return type, and each argument's Kotlin type must equal its descriptor layout.
   */
  fun ulCreateString(str: MemorySegment): MemorySegment = h_ulCreateString.invokeExact(str) as MemorySegment

  /**
   * len must be a Long. An Int would not match JAVA_LONG, and invokeExact would throw
   * WrongMethodTypeException.
   */
  fun ulCreateStringUTF8(str: MemorySegment, len: Long): MemorySegment = h_ulCreateStringUTF8.invokeExact(str, len) as MemorySegment

  fun ulCreateStringUTF16(str: MemorySegment, len: Long): MemorySegment = h_ulCreateStringUTF16.invokeExact(str, len) as MemorySegment

  fun ulCreateStringFromCopy(str: MemorySegment): MemorySegment = h_ulCreateStringFromCopy.invokeExact(str) as MemorySegment

  fun ulDestroyString(str: MemorySegment) { h_ulDestroyString.invokeExact(str) }

  /**
   * An ADDRESS return with no target layout arrives as a zero-length segment, so the caller must
   * reinterpret it to a size it works out before reading any characters.
   */
  fun ulStringGetData(str: MemorySegment): MemorySegment = h_ulStringGetData.invokeExact(str) as MemorySegment

  fun ulStringGetLength(str: MemorySegment): Long = h_ulStringGetLength.invokeExact(str) as Long

  fun ulStringIsEmpty(str: MemorySegment): Boolean = h_ulStringIsEmpty.invokeExact(str) as Boolean

  /**
   * Both arguments are native string pointers passed through unchanged.
   */
  fun ulStringAssignString(str: MemorySegment, newStr: MemorySegment) { h_ulStringAssignString.invokeExact(str, newStr) }

  fun ulStringAssignCString(str: MemorySegment, cStr: MemorySegment) { h_ulStringAssignCString.invokeExact(str, cStr) }
}
