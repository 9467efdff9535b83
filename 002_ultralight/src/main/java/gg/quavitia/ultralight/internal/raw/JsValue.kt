/*
 * Binds the JavaScriptCore value API: type tests, comparisons, conversions, JSON, protection from
 * garbage collection and the factories for primitive values. Every handle is resolved once by
 * symbol name when the object initializes, and each public function forwards its arguments to it
 * in order. Values are borrowed JSValueRef addresses that stay valid only while the garbage
 * collector can see them.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_DOUBLE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle

/** Bindings for JavaScriptCore value APIs. */
internal object JsValue {
  /**
   * Every descriptor lists the return layout first and then the parameters in C order, with the
   * JSContextRef as the first parameter. invokeExact needs the call site to match exactly, so
   * ADDRESS maps to MemorySegment, JAVA_INT to Int, JAVA_BOOLEAN to Boolean and JAVA_DOUBLE to
   * Double, and the `as` cast on each call fixes the return type.
   */
  private val h_JSValueGetType: MethodHandle =
      Native.downcall("JSValueGetType", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS))

  private val h_JSValueIsUndefined: MethodHandle =
      Native.downcall("JSValueIsUndefined", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsNull: MethodHandle =
      Native.downcall("JSValueIsNull", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsBoolean: MethodHandle =
      Native.downcall("JSValueIsBoolean", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsNumber: MethodHandle =
      Native.downcall("JSValueIsNumber", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsString: MethodHandle =
      Native.downcall("JSValueIsString", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsSymbol: MethodHandle =
      Native.downcall("JSValueIsSymbol", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsObject: MethodHandle =
      Native.downcall("JSValueIsObject", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsArray: MethodHandle =
      Native.downcall("JSValueIsArray", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  private val h_JSValueIsDate: MethodHandle =
      Native.downcall("JSValueIsDate", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  /**
   * Takes three addresses: context, value and the exception out-slot.
   */
  private val h_JSValueGetTypedArrayType: MethodHandle =
      Native.downcall("JSValueGetTypedArrayType", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS))

  /**
   * The third address is a JSClassRef, a class definition rather than a constructor object as in
   * JSValueIsInstanceOfConstructor.
   */
  private val h_JSValueIsObjectOfClass: MethodHandle =
      Native.downcall("JSValueIsObjectOfClass", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS))

  /**
   * Takes four addresses: context, value, a constructor object and the exception slot, because
   * instanceof can run script and throw.
   */
  private val h_JSValueIsInstanceOfConstructor: MethodHandle =
      Native.downcall("JSValueIsInstanceOfConstructor", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS, ADDRESS))

  /**
   * Loose equality converts its operands, which can call into script, so it takes an exception
   * slot.
   */
  private val h_JSValueIsEqual: MethodHandle =
      Native.downcall("JSValueIsEqual", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS, ADDRESS))

  /**
   * No conversion happens for strict equality, so there is no exception address.
   */
  private val h_JSValueIsStrictEqual: MethodHandle =
      Native.downcall("JSValueIsStrictEqual", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS, ADDRESS))

  /**
   * Every JS value has a truthiness, so this conversion cannot fail and takes no exception slot.
   */
  private val h_JSValueToBoolean: MethodHandle =
      Native.downcall("JSValueToBoolean", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, ADDRESS))

  /**
   * Returns a C double; a thrown conversion error goes into the exception slot and the result is
   * then NaN.
   */
  private val h_JSValueToNumber: MethodHandle =
      Native.downcall("JSValueToNumber", FunctionDescriptor.of(JAVA_DOUBLE, ADDRESS, ADDRESS, ADDRESS))

  /**
   * Returns a JSStringRef address, not a Java or C string.
   */
  private val h_JSValueToStringCopy: MethodHandle =
      Native.downcall("JSValueToStringCopy", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, ADDRESS))

  /**
   * Returns NULL when the value cannot become an object, such as undefined or null, with the error
   * in the exception slot.
   */
  private val h_JSValueToObject: MethodHandle =
      Native.downcall("JSValueToObject", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, ADDRESS))

  private val h_JSValueCreateJSONString: MethodHandle =
      Native.downcall("JSValueCreateJSONString", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS))

  /**
   * Protect and unprotect return nothing, so their descriptors use ofVoid.
   */
  private val h_JSValueProtect: MethodHandle =
      Native.downcall("JSValueProtect", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS))

  private val h_JSValueUnprotect: MethodHandle =
      Native.downcall("JSValueUnprotect", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS))

  private val h_JSValueMakeUndefined: MethodHandle =
      Native.downcall("JSValueMakeUndefined", FunctionDescriptor.of(ADDRESS, ADDRESS))

  private val h_JSValueMakeNull: MethodHandle =
      Native.downcall("JSValueMakeNull", FunctionDescriptor.of(ADDRESS, ADDRESS))

  private val h_JSValueMakeBoolean: MethodHandle =
      Native.downcall("JSValueMakeBoolean", FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_BOOLEAN))

  private val h_JSValueMakeNumber: MethodHandle =
      Native.downcall("JSValueMakeNumber", FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_DOUBLE))

  /**
   * The string argument here and in the symbol and JSON makers below is a JSStringRef address.
   */
  private val h_JSValueMakeString: MethodHandle =
      Native.downcall("JSValueMakeString", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS))

  private val h_JSValueMakeSymbol: MethodHandle =
      Native.downcall("JSValueMakeSymbol", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS))

  private val h_JSValueMakeFromJSONString: MethodHandle =
      Native.downcall("JSValueMakeFromJSONString", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS))

  /**
   * Returns the JSType enum as its raw C int.
   */
  fun JSValueGetType(ctx: MemorySegment, value: MemorySegment): Int =
      h_JSValueGetType.invokeExact(ctx, value) as Int

  /**
   * The type tests return a C bool and take no exception slot, since a type test cannot throw.
   */
  fun JSValueIsUndefined(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsUndefined.invokeExact(ctx, value) as Boolean

  fun JSValueIsNull(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsNull.invokeExact(ctx, value) as Boolean

  fun JSValueIsBoolean(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsBoolean.invokeExact(ctx, value) as Boolean

  fun JSValueIsNumber(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsNumber.invokeExact(ctx, value) as Boolean

  fun JSValueIsString(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsString.invokeExact(ctx, value) as Boolean

  fun JSValueIsSymbol(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsSymbol.invokeExact(ctx, value) as Boolean

  fun JSValueIsObject(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsObject.invokeExact(ctx, value) as Boolean

  fun JSValueIsArray(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsArray.invokeExact(ctx, value) as Boolean

  fun JSValueIsDate(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueIsDate.invokeExact(ctx, value) as Boolean

  /**
   * The result is the raw JSTypedArrayType number; kJSTypedArrayTypeNone (10) marks a value that is
   * not a typed array.
   */
  fun JSValueGetTypedArrayType(ctx: MemorySegment, value: MemorySegment, exception: MemorySegment): Int =
      h_JSValueGetTypedArrayType.invokeExact(ctx, value, exception) as Int

  /**
   * Unlike the other tests, the third argument is a class, not a value.
   */
  fun JSValueIsObjectOfClass(ctx: MemorySegment, value: MemorySegment, jsClass: MemorySegment): Boolean =
      h_JSValueIsObjectOfClass.invokeExact(ctx, value, jsClass) as Boolean

  /**
   * Pass NULL as exception to discard a thrown error; otherwise it must point to writable memory
   * for one JSValueRef, which receives the thrown value.
   */
  fun JSValueIsInstanceOfConstructor(ctx: MemorySegment, value: MemorySegment, constructor: MemorySegment, exception: MemorySegment): Boolean =
      h_JSValueIsInstanceOfConstructor.invokeExact(ctx, value, constructor, exception) as Boolean

  /**
   * Runs JavaScript ==: for 1 and "1" it gives true, while JSValueIsStrictEqual gives false for
   * the same pair.
   */
  fun JSValueIsEqual(ctx: MemorySegment, a: MemorySegment, b: MemorySegment, exception: MemorySegment): Boolean =
      h_JSValueIsEqual.invokeExact(ctx, a, b, exception) as Boolean

  fun JSValueIsStrictEqual(ctx: MemorySegment, a: MemorySegment, b: MemorySegment): Boolean =
      h_JSValueIsStrictEqual.invokeExact(ctx, a, b) as Boolean

  fun JSValueToBoolean(ctx: MemorySegment, value: MemorySegment): Boolean =
      h_JSValueToBoolean.invokeExact(ctx, value) as Boolean

  /**
   * Check the exception slot before trusting the result, because NaN is also a valid numeric
   * result.
   */
  fun JSValueToNumber(ctx: MemorySegment, value: MemorySegment, exception: MemorySegment): Double =
      h_JSValueToNumber.invokeExact(ctx, value, exception) as Double

  /**
   * Copy in the name marks a returned string that the caller owns and must release.
   */
  fun JSValueToStringCopy(ctx: MemorySegment, value: MemorySegment, exception: MemorySegment): MemorySegment =
      h_JSValueToStringCopy.invokeExact(ctx, value, exception) as MemorySegment

  /**
   * The returned object address is a borrowed value like any other and is subject to garbage
   * collection.
   */
  fun JSValueToObject(ctx: MemorySegment, value: MemorySegment, exception: MemorySegment): MemorySegment =
      h_JSValueToObject.invokeExact(ctx, value, exception) as MemorySegment

  /**
   * The indent is a C unsigned, carried as JAVA_INT. The returned string is owned by the caller and
   * is NULL when the value has no JSON form.
   */
  fun JSValueCreateJSONString(ctx: MemorySegment, value: MemorySegment, indent: Int, exception: MemorySegment): MemorySegment =
      h_JSValueCreateJSONString.invokeExact(ctx, value, indent, exception) as MemorySegment

  /**
   * Each protect needs one matching unprotect, or the value is never collected.
   */
  fun JSValueProtect(ctx: MemorySegment, value: MemorySegment) {
      h_JSValueProtect.invokeExact(ctx, value)
  }

  /**
   * Protection nests: after two JSValueProtect calls the value stays pinned until the second
   * JSValueUnprotect.
   */
  fun JSValueUnprotect(ctx: MemorySegment, value: MemorySegment) {
      h_JSValueUnprotect.invokeExact(ctx, value)
  }

  /**
   * The make functions return borrowed values; protect one before keeping it past the current
   * call.
   */
  fun JSValueMakeUndefined(ctx: MemorySegment): MemorySegment =
      h_JSValueMakeUndefined.invokeExact(ctx) as MemorySegment

  fun JSValueMakeNull(ctx: MemorySegment): MemorySegment =
      h_JSValueMakeNull.invokeExact(ctx) as MemorySegment

  fun JSValueMakeBoolean(ctx: MemorySegment, boolean: Boolean): MemorySegment =
      h_JSValueMakeBoolean.invokeExact(ctx, boolean) as MemorySegment

  /**
   * Any double, including NaN and the infinities, becomes a JS number.
   */
  fun JSValueMakeNumber(ctx: MemorySegment, number: Double): MemorySegment =
      h_JSValueMakeNumber.invokeExact(ctx, number) as MemorySegment

  /**
   * The string is a JSStringRef address, not a Java String or C string.
   */
  fun JSValueMakeString(ctx: MemorySegment, string: MemorySegment): MemorySegment =
      h_JSValueMakeString.invokeExact(ctx, string) as MemorySegment

  /**
   * A NULL description makes a symbol without one.
   */
  fun JSValueMakeSymbol(ctx: MemorySegment, description: MemorySegment): MemorySegment =
      h_JSValueMakeSymbol.invokeExact(ctx, description) as MemorySegment

  /**
   * Returns NULL when the string is not valid JSON.
   */
  fun JSValueMakeFromJSONString(ctx: MemorySegment, string: MemorySegment): MemorySegment =
      h_JSValueMakeFromJSONString.invokeExact(ctx, string) as MemorySegment
}
