/*
 * Lays out a class spec as native JavaScriptCore structs: the static value and function tables are
 * written first, then the definition that points at them and at the callback pointers from
 * ClassCallbacks. All memory, including every name string, comes from the caller's arena, so the
 * definition and its tables stay valid only while that arena is open. Every static entry of one
 * kind points at the same stub, chosen by the spec's depth.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.Layouts
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

/**
 * Serializes a [JSClassSpec] into JavaScriptCore's C class definition. Static values and functions
 * become NULL-terminated raw arrays because that is what `JSStaticValue` and `JSStaticFunction`
 * expect; the definition's `className` is a borrowed C string allocated from the provided [Arena].
 */
internal object NativeClassDefinitions {
    /**
     * Struct layouts whose field offsets are looked up by name each time a slot is filled.
     */
    private val VALUE = Layouts.JS_STATIC_VALUE
    private val FUNCTION = Layouts.JS_STATIC_FUNCTION
    private val DEFINITION = Layouts.JS_CLASS_DEFINITION

    /** Writes the NULL-terminated `JSStaticValue[]` table, or NULL when there are no values. */
    fun writeStaticValues(arena: Arena, values: List<StaticValueSpec>, depth: Int): MemorySegment {
        if (values.isEmpty()) return MemorySegment.NULL
        // Every entry in the table shares these two stubs, picked only by depth, so the entries
        // differ in name, setter presence and attributes.
        val get = ClassStubs.stub(StubKind.STATIC_GET, depth)
        val set = ClassStubs.stub(StubKind.STATIC_SET, depth)
        // One slot more than there are values: arena memory starts zeroed, so the last slot stays
        // all NULL and ends the table; two values take three slots.
        val array = arena.allocate(VALUE.byteSize() * (values.size + 1), VALUE.byteAlignment())
        values.forEachIndexed { index, value ->
            val slot = array.asSlice(index * VALUE.byteSize(), VALUE.byteSize())
            slot.set(ValueLayout.ADDRESS, Layouts.offset(VALUE, "name"), arena.allocateFrom(value.name))
            slot.set(ValueLayout.ADDRESS, Layouts.offset(VALUE, "getProperty"), get)
            // Without a setter the entry gets no setProperty callback, so JavaScriptCore has no
            // write hook for that property.
            slot.set(ValueLayout.ADDRESS, Layouts.offset(VALUE, "setProperty"), if (value.setter != null) set else MemorySegment.NULL)
            slot.set(ValueLayout.JAVA_INT, Layouts.offset(VALUE, "attributes"), value.attributes.bits)
        }
        return array
    }

    /** Writes the NULL-terminated `JSStaticFunction[]` table, or NULL when there are no functions. */
    fun writeStaticFunctions(
        arena: Arena,
        functions: List<StaticFunctionSpec>,
        depth: Int,
    ): MemorySegment {
        if (functions.isEmpty()) return MemorySegment.NULL
        val call = ClassStubs.stub(StubKind.STATIC_FUNCTION, depth)
        // As with the values table, the extra zeroed slot terminates the table.
        val array = arena.allocate(FUNCTION.byteSize() * (functions.size + 1), FUNCTION.byteAlignment())
        functions.forEachIndexed { index, function ->
            val slot = array.asSlice(index * FUNCTION.byteSize(), FUNCTION.byteSize())
            slot.set(ValueLayout.ADDRESS, Layouts.offset(FUNCTION, "name"), arena.allocateFrom(function.name))
            slot.set(ValueLayout.ADDRESS, Layouts.offset(FUNCTION, "callAsFunction"), call)
            slot.set(ValueLayout.JAVA_INT, Layouts.offset(FUNCTION, "attributes"), function.attributes.bits)
        }
        return array
    }

    /**
     * Writes a `JSClassDefinition` from pre-serialized pieces; [callbacks] supply the definition's
     * callback pointers.
     */
    fun writeDefinition(
        arena: Arena,
        className: String,
        attributes: JSClassAttributes,
        parentClass: MemorySegment,
        staticValues: MemorySegment,
        staticFunctions: MemorySegment,
        callbacks: ClassCallbacks,
    ): MemorySegment {
        val definition = arena.allocate(DEFINITION)
        // Version 0 is the JSClassDefinition layout whose fields are written below.
        definition.set(ValueLayout.JAVA_INT, Layouts.offset(DEFINITION, "version"), 0)
        definition.set(ValueLayout.JAVA_INT, Layouts.offset(DEFINITION, "attributes"), attributes.bits)
        // The name copy lives in the same arena as the definition, so closing the arena
        // invalidates the className pointer.
        definition.writeDefinitionPointer("className", arena.allocateFrom(className))
        definition.writeDefinitionPointer("parentClass", parentClass)
        definition.writeDefinitionPointer("staticValues", staticValues)
        definition.writeDefinitionPointer("staticFunctions", staticFunctions)
        // Each callback pointer is copied straight from callbacks; a NULL one leaves that hook
        // unset in JavaScriptCore.
        definition.writeDefinitionPointer("initialize", callbacks.initialize)
        definition.writeDefinitionPointer("finalize", callbacks.finalize)
        definition.writeDefinitionPointer("hasProperty", callbacks.hasProperty)
        definition.writeDefinitionPointer("getProperty", callbacks.getProperty)
        definition.writeDefinitionPointer("setProperty", callbacks.setProperty)
        definition.writeDefinitionPointer("deleteProperty", callbacks.deleteProperty)
        definition.writeDefinitionPointer("getPropertyNames", callbacks.getPropertyNames)
        definition.writeDefinitionPointer("callAsFunction", callbacks.callAsFunction)
        definition.writeDefinitionPointer("callAsConstructor", callbacks.callAsConstructor)
        definition.writeDefinitionPointer("hasInstance", callbacks.hasInstance)
        definition.writeDefinitionPointer("convertToType", callbacks.convertToType)
        return definition
    }

    /** Writes [spec]'s `JSClassDefinition`. */
    fun writeDefinition(arena: Arena, spec: JSClassSpec, parentClass: MemorySegment): MemorySegment =
        writeDefinition(
            arena,
            spec.name,
            spec.attributes,
            parentClass,
            writeStaticValues(arena, spec.staticValues, spec.depth),
            writeStaticFunctions(arena, spec.staticFunctions, spec.depth),
            ClassCallbacks.of(spec),
        )

    /**
     * Writes a pointer field of the definition struct at the offset Layouts gives for name.
     */
    private fun MemorySegment.writeDefinitionPointer(name: String, value: MemorySegment) {
        set(ValueLayout.ADDRESS, Layouts.offset(DEFINITION, name), value)
    }
}
