/*
 * Exercises host classes built with JSClass.define, whose callbacks and static members stand in
 * for ordinary property access, calls and conversion on instances. The tests cover several cases:
 * dynamic properties backed by a Kotlin map, static values and functions inherited from a parent
 * class, constructors whose lambda result becomes an instance's host data, and prototypes when no
 * automatic prototype is made. They also cover a global object class and name checks made at
 * definition time. Each context is opened with use, so it is closed before the block returns; the
 * first test relies on that to see finalize run.
 */
package gg.quavitia.ultralight.js

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JSClassTest {
    @Test
    fun `a host class routes property access, calls and conversion to its callbacks`() {
        // Backing store for the dynamic properties; it starts with "a" so that `bag.a` reads 1.
        val store = linkedMapOf<String, Any?>("a" to 1.0)
        // Records lifecycle callbacks in order; it is checked only after the context has been
        // closed.
        val events = mutableListOf<String>()
        val bag = JSClass.define("Bag") {
            initialize { events += "init ${it.hostData}" }
            finalize { events += "final $it" }
            hasProperty { name -> name in store }
            // Returning NOT_HANDLED lets lookup fall back to the object's own properties, which is
            // how `_own` is read back below.
            getProperty { name -> if (name in store) store[name] else JSClass.NOT_HANDLED }
            // The && short-circuits. For names starting with "_" the store is left untouched and
            // false is returned, so the test expects the value to land as an ordinary own
            // property. For other names `true.also` writes the store and then yields true.
            setProperty { name, value -> !name.startsWith("_") && true.also { store[name] = value.toKotlin() } }
            deleteProperty { name -> store.remove(name) != null }
            // Names come from the store; the test expects them listed before the own property
            // `_own`.
            getPropertyNames { names -> store.keys.forEach(names::add) }
            // thisObject is the call's receiver. For `({ tag: 't', bag }).bag(1, 2)` it is the
            // literal, giving "t 2".
            callAsFunction { thisObject, args -> "${thisObject?.get("tag")?.toKotlin()} ${args.size}" }
            // The test expects `bag + 1` to take this number hook, giving 7 + 1 = 8.
            convertToType { type -> if (type == JSType.NUMBER) 7 else JSClass.NOT_HANDLED }
        }
        JSGlobalContext.create().use { ctx ->
            val instance = bag.newObject(ctx, "data")
            // The value passed to newObject becomes hostData, which initialize also sees as "init
            // data".
            assertEquals<Any?>("data", instance.hostData)
            assertTrue(instance.isObjectOfClass(bag))
            assertFalse(ctx.makeObject().isObjectOfClass(bag))
            ctx.globalObject["bag"] = instance
            assertEquals(1, ctx.evaluate("bag.a").toInt())
            // The script has three effects. "b" goes into the store, `_own` is refused by
            // setProperty and kept on the object, and `delete bag.a` empties "a" from the store,
            // leaving {b: "x"}.
            ctx.evaluate("bag.b = 'x'; bag._own = 2; delete bag.a")
            assertEquals(mapOf<String, Any?>("b" to "x"), store)
            assertEquals(2, ctx.evaluate("bag._own").toInt())
            assertEquals(listOf("b", "_own"), instance.propertyNames)
            // hasProperty answers `in` from the store, so the deleted "a" is no longer found.
            assertTrue(ctx.evaluate("'b' in bag && !('a' in bag)").toBoolean())
            assertEquals("t 2", ctx.evaluate("({ tag: 't', bag }).bag(1, 2)").toStringValue())
            assertEquals(8, ctx.evaluate("bag + 1").toInt())
        }
        // finalize receives the host data and has run by the time use has closed the context.
        assertEquals(listOf("init data", "final data"), events)
    }

    @Test
    fun `static values and functions, parent classes and constructors make working instances`() {
        val base = JSClass.define("Base") {
            // The function runs with the instance as receiver; Counter instances reach it through
            // their parent class.
            staticFunction("hello") { "hello ${hostData}" }
        }
        val counter = JSClass.define("Counter") {
            parent = base
            // The getter returns hostData and the setter replaces it with the assigned number.
            staticValue("count", setter = { hostData = it.toNumber() }) { hostData }
            staticValue("fixed", JSPropertyAttributes.READ_ONLY) { "f" }
            // The cast needs hostData to be a Double, which both the constructor and the setter
            // guarantee by storing toNumber results.
            staticFunction("inc") { args -> (hostData as Double + args[0].toNumber()).also { hostData = it } }
            staticFunction("dec") { args -> (hostData as Double - args[0].toNumber()).also { hostData = it } }
        }
        JSGlobalContext.create().use { ctx ->
            ctx.globalObject["Counter"] = counter.makeConstructor(ctx) { args -> args[0].toNumber() }
            ctx.evaluate("var c = new Counter(1)")
            assertEquals(1, ctx.evaluate("c.count").toInt())
            // Trace: count = 4 stores 4.0, the write to read-only `fixed` is ignored, inc(3) gives
            // 7.0, and dec(2) gives 5.0, which is the script's value.
            assertEquals(5, ctx.evaluate("c.count = 4; c.fixed = 'no'; c.inc(3); c.dec(2)").toInt())
            assertEquals("f", ctx.evaluate("c.fixed").toStringValue())
            // Kotlin formats the Double host data as "5.0".
            assertEquals("hello 5.0", ctx.evaluate("c.hello()").toStringValue())
            assertTrue(ctx.evaluate("c").isObjectOfClass(base))
            assertTrue(ctx.evaluate("Object.getPrototypeOf(c) === Counter.prototype && Counter.prototype.constructor === Counter").toBoolean())
            // A plain object receiver has no Counter host data, so the call is expected to fail.
            assertFailsWith<JSException> { ctx.evaluate("Counter.prototype.inc.call({}, 1)") }
        }
    }

    @Test
    fun `a class without an automatic prototype gets the constructor's prototype`() {
        // With no automatic prototype, instances take the constructor's `prototype`, so `kind`
        // added there is inherited.
        val plain = JSClass.define("Plain") { attributes = JSClassAttributes.NO_AUTOMATIC_PROTOTYPE }
        JSGlobalContext.create().use { ctx ->
            ctx.globalObject["Plain"] = plain.makeConstructor(ctx, name = "P") { args -> args.getOrUndefined(0).toKotlin() }
            ctx.evaluate("Plain.prototype.kind = 'plain'; var p = new Plain(9)")
            assertEquals("plain", ctx.evaluate("p.kind").toStringValue())
            // JS numbers come back through toKotlin as Double, so 9 reads as 9.0.
            assertEquals<Any?>(9.0, ctx.evaluate("p").toObject().hostData)
            assertEquals("P", ctx.evaluate("Plain.name").toStringValue())
        }
    }

    @Test
    fun `a global object class sees its data and serves global names`() {
        val global = JSClass.define("Global") {
            getProperty { name -> if (name == "magic") hostData else JSClass.NOT_HANDLED }
        }
        // The class builds the global object with 42 as its data. Unknown globals such as `magic`
        // are then answered by getProperty, while `var x` still works through the NOT_HANDLED
        // fallback.
        JSGlobalContext.create(global, 42).use { ctx ->
            assertEquals<Any?>(42, ctx.globalObject.hostData)
            assertEquals(42, ctx.evaluate("magic").toInt())
            assertEquals(3, ctx.evaluate("var x = 3; x").toInt())
        }
    }

    @Test
    fun `class and member names are checked when defined`() {
        // An empty name is refused when the class is defined, before any context exists.
        assertFailsWith<IllegalArgumentException> { JSClass.define("") {} }
        assertFailsWith<IllegalArgumentException> { JSClass.define("A\u0000") {} }
        assertFailsWith<IllegalArgumentException> {
            // A second static member with the same name is refused.
            JSClass.define("Dup") { staticValue("x") { 1 }; staticValue("x") { 2 } }
        }
    }
}
