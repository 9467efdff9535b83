/*
 * Covers context-level operations: naming a context and marking it inspectable, finding its group,
 * evaluating scripts with a receiver, and reporting thrown errors with location. It also checks
 * syntax without running code and keeps values alive across a scoped block. Groups and contexts
 * are opened with use, so each is released when its block ends.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.ValueLayout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JSContextTest {
    @Test
    fun `a context made in a group keeps its name, inspectable flag and group`() {
        JSContextGroup.create().use { group ->
            JSGlobalContext.createInGroup(group).use { ctx ->
                ctx.name = "worker"
                ctx.isInspectable = true
                assertEquals("worker", ctx.name)
                assertTrue(ctx.isInspectable)
                // Identity is checked through native handle addresses, not the wrapper objects.
                assertEquals(group.nativeHandle.address(), ctx.getGroup().nativeHandle.address())
                // Assigning null clears the name, and reading it back then gives null.
                ctx.name = null
                assertNull(ctx.name)
            }
        }
    }

    @Test
    fun `evaluate returns the script result and sees this and globals across calls`() {
        JSGlobalContext.create().use { ctx ->
            ctx.evaluate("var kept = { n: 6 }")
            // `kept` survives this collection because it is reachable from the global object.
            ctx.garbageCollect()
            assertEquals(42, ctx.evaluate("kept.n * 7").toInt())
            val self = ctx.makeObject().also { it["k"] = "me" }
            assertEquals("me", ctx.evaluate("this.k", thisObject = self).toStringValue())
            // The wrapper from globalObject is expected to equal the one evaluate returns for
            // `globalThis`.
            assertEquals(ctx.globalObject, ctx.evaluate("globalThis"))
        }
    }

    @Test
    fun `a script that throws raises JSException with message, line and source URL`() {
        JSGlobalContext.create().use { ctx ->
            val e = assertFailsWith<JSException> {
                ctx.evaluate("1;\n\nthrow new TypeError('bad')", sourceURL = "test.js", startingLineNumber = 10)
            }
            assertTrue(e.message!!.startsWith("TypeError: bad"), e.message)
            assertEquals(12, e.line)
            assertEquals("test.js", e.sourceURL)
            assertTrue(e.value.isObject)
            // A thrown primitive has no location, only its text.
            assertEquals("7", assertFailsWith<JSException> { ctx.evaluate("throw 7") }.message)
        }
    }

    @Test
    fun `checkSyntax and syntaxError tell a syntax error without running the script`() {
        JSGlobalContext.create().use { ctx ->
            assertTrue(ctx.checkSyntax("ran = true"))
            assertNull(ctx.syntaxError("ran = true"))
            assertFalse(ctx.checkSyntax("var = ;"))
            // syntaxError returns the SyntaxError value when parsing fails and null when it
            // succeeds.
            val error = ctx.syntaxError("var = ;", sourceURL = "bad.js")!!
            assertTrue(error.toStringValue().startsWith("SyntaxError"), error.toStringValue())
            // Neither check ran the script, so `ran` was never assigned.
            assertEquals("undefined", ctx.evaluate("typeof ran").toStringValue())
            assertFailsWith<JSException> { ctx.evaluate("var = ;") }
        }
    }

    @Test
    fun `values made in a nested scope stay protected until the enclosing scope ends`() {
        // Direct native call forcing a synchronous collection for the context pointer given by
        // ctx.ref.
        val collect = Native.downcall("JSSynchronousGarbageCollectForDebugging", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
        JSGlobalContext.create().use { ctx ->
            ctx.scoped {
                val array = ctx.makeArray(listOf(1, 2))
                val box = ctx.evaluate("[{}, {}, {}]") as JSObject
                // The three objects are copied out before `length = 0` drops the array's own
                // references. After that, only the Kotlin-side values keep them reachable.
                val elements = box.elements()
                box["length"] = 0
                // WeakRefs let the script observe which values survived the collection.
                val watch = ctx.evaluate("(...values) => { globalThis.weak = values.map(v => new WeakRef(v)) }") as JSObject
                watch(array, *elements.toTypedArray())
                collect.invokeExact(ctx.ref)
                // All four values must still be alive because the enclosing scoped block has not
                // ended yet.
                assertEquals("true,true,true,true", ctx.evaluate("weak.map(w => w.deref() !== undefined)").toStringValue())
            }
        }
    }
}
