/*
 * Exposes JavaScriptCore script evaluation, syntax checking and garbage collection as Kotlin calls
 * through foreign-function method handles, each looked up once by symbol name when the object
 * initializes. Public functions forward their arguments unchanged and in order, passing pointers
 * as MemorySegment addresses that the caller owns.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle

/** Bindings for JavaScriptCore base functions: script evaluation, syntax checks and garbage collection. */
internal object JsBase {
  /**
   * The return type comes first and is an address for the resulting value. The parameters follow
   * in call order: context, script, this object, source URL, a 32-bit starting line number and the
   * exception slot address.
   */
  private val h_JSEvaluateScript: MethodHandle =
      Native.downcall(
          "JSEvaluateScript",
          FunctionDescriptor.of(
              ADDRESS,
              ADDRESS,
              ADDRESS,
              ADDRESS,
              ADDRESS,
              JAVA_INT,
              ADDRESS,
          ),
      )

  private val h_JSCheckScriptSyntax: MethodHandle =
      Native.downcall(
          "JSCheckScriptSyntax",
          FunctionDescriptor.of(
              JAVA_BOOLEAN,
              ADDRESS,
              ADDRESS,
              ADDRESS,
              JAVA_INT,
              ADDRESS,
          ),
      )

  private val h_JSGarbageCollect: MethodHandle =
      Native.downcall("JSGarbageCollect", FunctionDescriptor.ofVoid(ADDRESS))

  /**
   * The cast fixes the call-site return type, which invokeExact must match exactly, and
   * startingLineNumber must stay an Int to match JAVA_INT.
   */
  fun JSEvaluateScript(
      ctx: MemorySegment,
      script: MemorySegment,
      thisObject: MemorySegment,
      sourceURL: MemorySegment,
      startingLineNumber: Int,
      exception: MemorySegment,
  ): MemorySegment =
      h_JSEvaluateScript.invokeExact(ctx, script, thisObject, sourceURL, startingLineNumber, exception) as MemorySegment

  fun JSCheckScriptSyntax(
      ctx: MemorySegment,
      script: MemorySegment,
      sourceURL: MemorySegment,
      startingLineNumber: Int,
      exception: MemorySegment,
  ): Boolean =
      h_JSCheckScriptSyntax.invokeExact(ctx, script, sourceURL, startingLineNumber, exception) as Boolean

  fun JSGarbageCollect(ctx: MemorySegment) {
      h_JSGarbageCollect.invokeExact(ctx)
  }
}
