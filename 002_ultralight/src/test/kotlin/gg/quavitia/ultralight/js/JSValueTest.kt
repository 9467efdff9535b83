/*
 * Exercises JSValue: how each made value reports its type, and conversion between Kotlin data and
 * JS both directly and through JSON. It also checks that bad JSON, cycles, excess depth and
 * unsupported Kotlin types are refused, that dates convert to Instant, and that JS equality and
 * coercion rules hold.
 */
package gg.quavitia.ultralight.js

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class JSValueTest {
    @Test
    fun `made values report their type and type tests`() {
        JSGlobalContext.create().use { ctx ->
            val values = listOf(
                ctx.undefined() to JSType.UNDEFINED, ctx.nullValue() to JSType.NULL,
                ctx.value(true) to JSType.BOOLEAN, ctx.value(1.5) to JSType.NUMBER,
                ctx.value("s") to JSType.STRING, ctx.symbol("d") to JSType.SYMBOL,
                ctx.makeObject() to JSType.OBJECT,
            )
            for ((value, type) in values) {
                assertEquals(type, value.type)
                val tests = listOf(value.isUndefined, value.isNull, value.isBoolean, value.isNumber,
                    value.isString, value.isObject, value.isSymbol)
                // Exactly one flag must be true, at the index equal to the type's ordinal, so the
                // flag list follows the order this check assumes for JSType.
                assertEquals(listOf(type.ordinal), tests.indices.filter { tests[it] }, "$type")
            }
            // An explicit String(symbol) call succeeds with "Symbol(d)", unlike toStringValue,
            // which is expected to throw.
            assertEquals("Symbol(d)", ctx.evaluate("String").toObject().call(null, ctx.symbol("d")).toStringValue())
            assertTrue(ctx.symbol().isSymbol)
            assertTrue(ctx.makeArray().isArray)
            assertTrue(ctx.makeDate().isDate)
            assertFalse(ctx.makeObject().isArray)
        }
    }

    @Test
    fun `Kotlin data goes to JS and back through toKotlin and JSON`() {
        JSGlobalContext.create().use { ctx ->
            val data = mapOf("a" to listOf(1, "x", null), "b" to true, "c" to mapOf("d" to 2.5))
            val value = ctx.toJS(data)
            assertEquals("""{"a":[1,"x",null],"b":true,"c":{"d":2.5}}""", value.toJson())
            // Numbers return as Double (1 becomes 1.0), while null and nested maps and lists keep
            // their shape.
            assertEquals(mapOf("a" to listOf(1.0, "x", null), "b" to true, "c" to mapOf("d" to 2.5)), value.toKotlin())
            // fromJson returns null for invalid text, hence the !!.
            val parsed = ctx.fromJson("""{"n":[1,2]}""")!!
            assertEquals(mapOf("n" to listOf(1.0, 2.0)), parsed.toKotlin())
            assertEquals("{\n  \"n\": [\n    1,\n    2\n  ]\n}", parsed.toJson(indent = 2))
            // undefined has no JSON text, so toJson gives null.
            assertNull(ctx.undefined().toJson())
            assertNull(ctx.evaluate("undefined").toKotlin())
            val function = ctx.evaluate("(function f() {})")
            // Functions are not converted; the same value comes back.
            assertSame(function, function.toKotlin())
        }
    }

    @Test
    fun `invalid JSON, cycles and unconvertible values are refused`() {
        JSGlobalContext.create().use { ctx ->
            assertNull(ctx.fromJson("{nope"))
            val cycle = ctx.evaluate("var o = {}; o.self = o; o")
            // JSON serialization of the cycle throws from JS, while toKotlin refuses the cycle
            // with IllegalArgumentException.
            assertFailsWith<JSException> { cycle.toJson() }
            assertFailsWith<IllegalArgumentException> { cycle.toKotlin() }
            // Three nested arrays exceed a depth limit of 2.
            assertFailsWith<IllegalArgumentException> { ctx.evaluate("[[[1]]]").toKotlin(maxDepth = 2) }
            // A plain Any() has no JS mapping.
            assertFailsWith<IllegalArgumentException> { ctx.toJS(Any()) }
            assertFailsWith<JSException> { ctx.symbol("s").toStringValue() }
        }
    }

    @Test
    fun `a JS date converts to an Instant`() {
        JSGlobalContext.create().use { ctx ->
            val instant = Instant.ofEpochMilli(1_700_000_000_123)
            assertEquals(instant, ctx.makeDate(instant).toInstant())
            assertEquals(instant, ctx.toJS(instant).toInstant())
            // Date.UTC(1970, 0, 1) is 0 ms, the epoch.
            assertEquals(Instant.EPOCH, ctx.evaluate("new Date(Date.UTC(1970, 0, 1))").toInstant())
        }
    }

    @Test
    fun `loose and strict equality follow JS rules`() {
        JSGlobalContext.create().use { ctx ->
            assertTrue(ctx.value(1).isEqual(ctx.value("1")))
            assertFalse(ctx.value(1).isStrictEqual(ctx.value("1")))
            assertTrue(ctx.value(2).isStrictEqual(ctx.evaluate("1 + 1")))
            assertTrue(ctx.nullValue().isEqual(ctx.undefined()))
            // Two separately made objects are never strictly equal.
            assertFalse(ctx.makeObject().isStrictEqual(ctx.makeObject()))
            assertTrue(ctx.evaluate("[]").isInstanceOf(ctx.globalObject["Array"].toObject()))
            // The empty string is falsy.
            assertFalse(ctx.value("").toBoolean())
            assertEquals(3.5, ctx.value("3.5").toNumber())
        }
    }
}
