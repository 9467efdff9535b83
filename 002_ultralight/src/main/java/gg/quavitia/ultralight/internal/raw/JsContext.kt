/*
 * Binds the JavaScriptCore context API: creating, retaining and releasing context groups and
 * global contexts, and reading or changing a context's global object, group, name and inspectable
 * flag. Every handle is resolved once by symbol name when the object initializes, and each public
 * function forwards its arguments to it in order. Each Create or Retain takes a reference that a
 * matching Release must drop, so calls on one handle must stay balanced.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.invoke.MethodHandle

/** Bindings for JavaScriptCore context and context-group APIs. */
internal object JsContext {
  /**
   * It takes no arguments, so the descriptor holds only the returned group address.
   */
  private val h_JSContextGroupCreate: MethodHandle =
      Native.downcall("JSContextGroupCreate", FunctionDescriptor.of(ADDRESS))

  private val h_JSContextGroupRetain: MethodHandle =
      Native.downcall("JSContextGroupRetain", FunctionDescriptor.of(ADDRESS, ADDRESS))

  private val h_JSContextGroupRelease: MethodHandle =
      Native.downcall("JSContextGroupRelease", FunctionDescriptor.ofVoid(ADDRESS))

  private val h_JSGlobalContextCreate: MethodHandle =
      Native.downcall("JSGlobalContextCreate", FunctionDescriptor.of(ADDRESS, ADDRESS))

  /**
   * The group address comes first, then the global object class address, in the order
   * JSGlobalContextCreateInGroup expects.
   */
  private val h_JSGlobalContextCreateInGroup: MethodHandle =
      Native.downcall("JSGlobalContextCreateInGroup", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS))

  private val h_JSGlobalContextRetain: MethodHandle =
      Native.downcall("JSGlobalContextRetain", FunctionDescriptor.of(ADDRESS, ADDRESS))

  /**
   * Void descriptors return nothing, so the matching Kotlin functions use a block body instead of
   * casting a result.
   */
  private val h_JSGlobalContextRelease: MethodHandle =
      Native.downcall("JSGlobalContextRelease", FunctionDescriptor.ofVoid(ADDRESS))

  private val h_JSContextGetGlobalObject: MethodHandle =
      Native.downcall("JSContextGetGlobalObject", FunctionDescriptor.of(ADDRESS, ADDRESS))

  private val h_JSContextGetGroup: MethodHandle =
      Native.downcall("JSContextGetGroup", FunctionDescriptor.of(ADDRESS, ADDRESS))

  private val h_JSContextGetGlobalContext: MethodHandle =
      Native.downcall("JSContextGetGlobalContext", FunctionDescriptor.of(ADDRESS, ADDRESS))

  /**
   * Copy in the name marks a returned string that the caller owns, unlike the results of the Get
   * functions, which are borrowed.
   */
  private val h_JSGlobalContextCopyName: MethodHandle =
      Native.downcall("JSGlobalContextCopyName", FunctionDescriptor.of(ADDRESS, ADDRESS))

  private val h_JSGlobalContextSetName: MethodHandle =
      Native.downcall("JSGlobalContextSetName", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS))

  private val h_JSGlobalContextIsInspectable: MethodHandle =
      Native.downcall("JSGlobalContextIsInspectable", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS))

  /**
   * JAVA_BOOLEAN carries the flag as a single byte, matching the C bool parameter.
   */
  private val h_JSGlobalContextSetInspectable: MethodHandle =
      Native.downcall("JSGlobalContextSetInspectable", FunctionDescriptor.ofVoid(ADDRESS, JAVA_BOOLEAN))

  fun JSContextGroupCreate(): MemorySegment =
      h_JSContextGroupCreate.invokeExact() as MemorySegment

  /**
   * Returns the same group it was given, with its reference count raised by one.
   */
  fun JSContextGroupRetain(group: MemorySegment): MemorySegment =
      h_JSContextGroupRetain.invokeExact(group) as MemorySegment

  fun JSContextGroupRelease(group: MemorySegment) {
      h_JSContextGroupRelease.invokeExact(group)
  }

  fun JSGlobalContextCreate(globalObjectClass: MemorySegment): MemorySegment =
      h_JSGlobalContextCreate.invokeExact(globalObjectClass) as MemorySegment

  /**
   * Passing a group lets several contexts share it. This call differs from JSGlobalContextCreate
   * only by that extra first argument.
   */
  fun JSGlobalContextCreateInGroup(group: MemorySegment, globalObjectClass: MemorySegment): MemorySegment =
      h_JSGlobalContextCreateInGroup.invokeExact(group, globalObjectClass) as MemorySegment

  fun JSGlobalContextRetain(ctx: MemorySegment): MemorySegment =
      h_JSGlobalContextRetain.invokeExact(ctx) as MemorySegment

  fun JSGlobalContextRelease(ctx: MemorySegment) {
      h_JSGlobalContextRelease.invokeExact(ctx)
  }

  fun JSContextGetGlobalObject(ctx: MemorySegment): MemorySegment =
      h_JSContextGetGlobalObject.invokeExact(ctx) as MemorySegment

  fun JSContextGetGroup(ctx: MemorySegment): MemorySegment =
      h_JSContextGetGroup.invokeExact(ctx) as MemorySegment

  /**
   * Turns any context handle, such as one handed to a callback, into the global context that owns
   * it.
   */
  fun JSContextGetGlobalContext(ctx: MemorySegment): MemorySegment =
      h_JSContextGetGlobalContext.invokeExact(ctx) as MemorySegment

  fun JSGlobalContextCopyName(ctx: MemorySegment): MemorySegment =
      h_JSGlobalContextCopyName.invokeExact(ctx) as MemorySegment

  fun JSGlobalContextSetName(ctx: MemorySegment, name: MemorySegment) {
      h_JSGlobalContextSetName.invokeExact(ctx, name)
  }

  /**
   * The cast to Boolean gives invokeExact the exact return type that the JAVA_BOOLEAN descriptor
   * declares.
   */
  fun JSGlobalContextIsInspectable(ctx: MemorySegment): Boolean =
      h_JSGlobalContextIsInspectable.invokeExact(ctx) as Boolean

  fun JSGlobalContextSetInspectable(ctx: MemorySegment, inspectable: Boolean) {
      h_JSGlobalContextSetInspectable.invokeExact(ctx, inspectable)
  }
}
