/*
 * Exercises JSObject and the object-making calls on a context. These cover properties by name,
 * symbol and index with attributes, prototype access, dates, errors and regexps. They also cover
 * functions from source and from Kotlin lambdas, and Kotlin exceptions crossing into JS. The rest
 * is deferred promises and typed arrays and array buffers, including no-copy ones over foreign
 * memory. Each test runs in a fresh context closed by use; the no-copy test relies on that close
 * to run the deallocators before it checks them.
 */
package gg.quavitia.ultralight.js

import java.lang.foreign.Arena
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JSObjectTest {
    @Test
    fun `properties by name, key and index can be set, read, tested, listed and deleted`() {
        JSGlobalContext.create().use { ctx ->
            val obj = ctx.makeObject()
            obj["a"] = 1
            // DONT_ENUM keeps the name out of propertyNames while `in` still finds it.
            obj.set("hidden", 2, JSPropertyAttributes.DONT_ENUM)
            // Attributes combine with +; DONT_DELETE later makes delete return false.
            obj.set("fixed", 3, JSPropertyAttributes.READ_ONLY + JSPropertyAttributes.DONT_DELETE)
            val key = ctx.symbol("k")
            obj[key] = "s"
            // Only enumerable string names are listed, so the symbol key and "hidden" are missing.
            assertEquals(listOf("a", "fixed"), obj.propertyNames)
            assertTrue("hidden" in obj && obj.hasProperty(key))
            assertEquals("s", obj[key].toStringValue())
            assertEquals(2, obj["hidden"].toInt())
            assertTrue(obj.delete("a") && obj.delete(key))
            assertFalse("a" in obj || obj.hasProperty(key))
            assertFalse(obj.delete("fixed"))
            assertTrue(obj["missing"].isUndefined)
            val array = ctx.makeArray(listOf(1, "two"))
            // Writing index 2 of a two-element array extends its length to 3.
            array[2] = 3
            assertEquals(3, array.length)
            assertEquals("two", array[1].toStringValue())
            // Numbers come back through toKotlin as Double.
            assertEquals(listOf(1.0, "two", 3.0), array.elements().map { it.toKotlin() })
        }
    }

    @Test
    fun `the prototype can be read and replaced`() {
        JSGlobalContext.create().use { ctx ->
            val proto = ctx.makeObject().also { it["greet"] = "hi" }
            val obj = ctx.makeObject()
            // A new object starts with Object.prototype as its prototype.
            assertTrue(obj.prototype.isStrictEqual(ctx.evaluate("Object.prototype")))
            obj.prototype = proto
            assertEquals("hi", obj["greet"].toStringValue())
            assertTrue(obj.prototype.isStrictEqual(proto))
        }
    }

    @Test
    fun `dates, errors and regexps are made as JS objects`() {
        JSGlobalContext.create().use { ctx ->
            assertEquals(86_400_000.0, ctx.makeDate(86_400_000L).callMethod("getTime").toNumber())
            val error = ctx.makeError("went wrong")
            assertEquals("went wrong", error["message"].toStringValue())
            // isInstanceOf takes the constructor object, here the global Error.
            assertTrue(error.isInstanceOf(ctx.globalObject["Error"].toObject()))
            val regexp = ctx.makeRegExp("a+", "g")
            assertEquals("g", regexp["flags"].toStringValue())
            assertTrue(regexp.callMethod("test", "caab").toBoolean())
            // The unbalanced pattern "(" fails when the regexp is made.
            assertFailsWith<JSException> { ctx.makeRegExp("(") }
        }
    }

    @Test
    fun `functions from source are called, called as methods and constructed`() {
        JSGlobalContext.create().use { ctx ->
            val add = ctx.makeFunction("add", listOf("a", "b"), "return a + b + (this.k || 0)")
            assertTrue(add.isFunction() && add.isConstructor())
            // Called without a receiver, `this.k` is missing, so the result is 1 + 2 + 0 = 3.
            assertEquals(3, add(1, 2).toInt())
            val self = ctx.makeObject().also { it["k"] = 10; it["add"] = add }
            // With self as receiver, k is 10, so the result is 1 + 2 + 10 = 13.
            assertEquals(13, add.call(self, 1, 2).toInt())
            // callMethod looks up "add" on self and calls it with self as receiver: 2 + 2 + 10 =
            // 14.
            assertEquals(14, self.callMethod("add", 2, 2).toInt())
            val point = ctx.makeFunction("Point", listOf("x"), "this.x = x")
            assertEquals(5, point.callAsConstructor(5)["x"].toInt())
            // Naming a property that is not a function raises a Kotlin IllegalStateException
            // rather than JSException.
            assertFailsWith<IllegalStateException> { self.callMethod("k") }
            // A body that does not parse fails at make time. A body that throws fails only when
            // invoked, and a null name is accepted.
            assertFailsWith<JSException> { ctx.makeFunction("f", emptyList(), "return (") }
            assertFailsWith<JSException> { ctx.makeFunction(null, emptyList(), "throw new Error('in f')")() }
        }
    }

    @Test
    fun `Kotlin lambdas become JS functions and constructors`() {
        JSGlobalContext.create().use { ctx ->
            val twice = ctx.makeFunction("twice") { args -> args[0].toNumber() * 2 + (this["k"].toKotlin() as? Double ?: 0.0) }
            ctx.globalObject["twice"] = twice
            assertEquals(42, ctx.evaluate("twice(21)").toInt())
            assertEquals(43, ctx.evaluate("twice.call({k: 1}, 21)").toInt())
            assertEquals("twice", ctx.evaluate("twice.name").toStringValue())
            // defineFunction installs the lambda as a named property on the object it is called
            // on; this lambda gets the receiver and the arguments.
            ctx.globalObject.defineFunction("join") { _, args -> args.joinToString("-") { it.toStringValue() } }
            assertEquals("a-b", ctx.evaluate("join('a', 'b')").toStringValue())
            ctx.globalObject["Point"] = ctx.makeConstructor("Point") { args ->
                context.makeObject().also { it["x"] = args.getOrUndefined(0) }
            }
            assertEquals(3, ctx.evaluate("new Point(3).x").toInt())
            assertTrue(ctx.evaluate("new Point().x").isUndefined)
        }
    }

    @Test
    fun `a Kotlin exception inside a host function reaches JS as an Error`() {
        JSGlobalContext.create().use { ctx ->
            ctx.globalObject["boom"] = ctx.makeFunction("boom") { error("kotlin boom") }
            val caught = ctx.evaluate("try { boom(); 'none' } catch (e) { (e instanceof Error) + ' ' + e.message }")
            assertTrue(caught.toStringValue().startsWith("true "), caught.toStringValue())
            assertTrue(caught.toStringValue().endsWith("kotlin boom"), caught.toStringValue())
            // When the script does not catch it, the error returns to Kotlin as JSException with
            // the message kept.
            val e = assertFailsWith<JSException> { ctx.evaluate("boom()") }
            assertTrue("kotlin boom" in e.message!!, e.message)
        }
    }

    @Test
    fun `deferred promises settle their JS handlers`() {
        JSGlobalContext.create().use { ctx ->
            val resolved = ctx.makeDeferredPromise()
            val rejected = ctx.makeDeferredPromise()
            ctx.globalObject["p"] = resolved.promise
            ctx.globalObject["q"] = rejected.promise
            // Handlers are attached before either promise settles.
            ctx.evaluate("var out = []; p.then(v => out.push('ok ' + v)); q.catch(e => out.push('err ' + e))")
            resolved.resolve(5)
            rejected.reject("no")
            // Both handlers are expected to have run, in settle order, by the time `out` is read.
            assertEquals(listOf("ok 5", "err no"), ctx.evaluate("out").toKotlin())
            // A deferred promise settles only once; a second resolve throws.
            assertFailsWith<IllegalStateException> { resolved.resolve(6) }
        }
    }

    @Test
    fun `typed arrays and array buffers expose their bytes`() {
        JSGlobalContext.create().use { ctx ->
            val bytes = ctx.makeUint8Array(byteArrayOf(1, 2, 3))
            assertEquals(JSTypedArrayType.UINT8_ARRAY, bytes.getTypedArrayType())
            assertEquals(6, ctx.evaluate("(function (a) { return a[0] + a[1] + a[2] })").toObject()(bytes).toInt())
            val buffer = ctx.makeArrayBuffer(byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7))
            assertEquals(JSTypedArrayType.ARRAY_BUFFER, buffer.getTypedArrayType())
            // The view starts at byte 2 of the buffer and spans 3 elements, so it reads bytes 2, 3
            // and 4.
            val view = ctx.makeTypedArray(JSTypedArrayType.UINT8_ARRAY, buffer, 2, 3)
            assertContentEquals(byteArrayOf(2, 3, 4), view.readBytes())
            // The offset counts from the view's start: view index 1 is buffer byte 3, which
            // becomes 9 in the shared buffer.
            view.writeBytes(byteArrayOf(9), offset = 1)
            assertContentEquals(byteArrayOf(0, 1, 2, 9, 4, 5, 6, 7), buffer.readBytes())
            // Two bytes at offset 2 would end past the view's 3 elements.
            assertFailsWith<IndexOutOfBoundsException> { view.writeBytes(byteArrayOf(1, 2), offset = 2) }
            val ints = ctx.makeTypedArray(JSTypedArrayType.INT32_ARRAY, 2)
            // Two Int32 elements take 4 bytes each, so 8 bytes in all.
            assertEquals(listOf(2L, 8L), listOf(ints.typedArrayLength(), ints.typedArrayByteLength()))
            assertEquals(JSTypedArrayType.NONE, ctx.makeObject().getTypedArrayType())
            // readBytes needs a typed array or buffer; a plain object makes it throw.
            assertFailsWith<IllegalStateException> { ctx.makeObject().readBytes() }
        }
    }

    @Test
    fun `no-copy arrays share native memory and call their deallocator when the context goes`() {
        val freed = mutableListOf<String>()
        // The shared arena outlives the context, so the memory stays valid while the deallocators
        // run on close.
        Arena.ofShared().use { arena ->
            val memory = arena.allocate(4)
            JSGlobalContext.create().use { ctx ->
                val array = ctx.makeTypedArrayNoCopy(JSTypedArrayType.UINT8_ARRAY, memory) { freed += "array" }
                // This buffer is never used again, yet its deallocator is still expected to run by
                // the time the context closes.
                ctx.makeArrayBufferNoCopy(arena.allocate(2)) { freed += "buffer" }
                // A write to native memory is seen by JS at index 1, and a JS write shows up in
                // native memory; no copy sits between them.
                memory.set(java.lang.foreign.ValueLayout.JAVA_BYTE, 1, 7)
                assertEquals(7, array[1].toInt())
                array[2] = 5
                assertEquals(5, memory.get(java.lang.foreign.ValueLayout.JAVA_BYTE, 2).toInt())
            }
            // Compared as a set because the order of the deallocator calls is not checked.
            assertEquals(setOf("array", "buffer"), freed.toSet())
        }
    }
}
