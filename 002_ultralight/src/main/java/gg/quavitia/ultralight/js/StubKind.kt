/*
 * Pairs each JavaScript class callback slot with the name of its handler method and the native
 * signature of its upcall, keeping both in one table. Pointers use ADDRESS, yes/no results use
 * JAVA_BOOLEAN, and JAVA_LONG or JAVA_INT appear only where a number is passed by value.
 */
package gg.quavitia.ultralight.js

import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.ValueLayout

/**
 * One entry per JavaScript class callback slot: [methodName] is the handler method
 * invoked for the slot, [descriptor] the native signature of its upcall.
 */
enum class StubKind(
    val methodName: String,
    val descriptor: FunctionDescriptor,
) {
    /**
     * Returns nothing and takes two pointers.
     */
    INITIALIZE("onInitialize",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS)),

    /**
     * Takes a single pointer and returns nothing, the shortest signature here.
     */
    FINALIZE("onFinalize",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)),

    /**
     * Answers with a boolean from three pointer arguments.
     */
    HAS_PROPERTY("onHasProperty",
        FunctionDescriptor.of(
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Returns a pointer and takes four pointer arguments, one more than HAS_PROPERTY.
     */
    GET_PROPERTY("onGetProperty",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Takes five pointer arguments, one more than GET_PROPERTY, and returns a boolean.
     */
    SET_PROPERTY("onSetProperty",
        FunctionDescriptor.of(
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Takes the same four pointer arguments as GET_PROPERTY but returns a boolean instead of a
     * pointer.
     */
    DELETE_PROPERTY("onDeleteProperty",
        FunctionDescriptor.of(
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Returns nothing and takes three pointer arguments.
     */
    GET_PROPERTY_NAMES("onGetPropertyNames",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)),

    /**
     * Takes six arguments: three pointers, a JAVA_LONG, then two pointers. A handler must take
     * them in this order.
     */
    CALL_AS_FUNCTION("onCallAsFunction",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Like CALL_AS_FUNCTION without its third pointer: two pointers, a JAVA_LONG, then two
     * pointers.
     */
    CALL_AS_CONSTRUCTOR("onCallAsConstructor",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Takes four pointers and returns a boolean, the same shape as DELETE_PROPERTY.
     */
    HAS_INSTANCE("onHasInstance",
        FunctionDescriptor.of(
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * The only signature with a JAVA_INT argument, passed third between pointers.
     */
    CONVERT_TO_TYPE("onConvertToType",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT, ValueLayout.ADDRESS
        )),

    /**
     * Identical in shape to GET_PROPERTY: four pointers in, one pointer out.
     */
    STATIC_GET("onStaticGet",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Identical in shape to SET_PROPERTY: five pointers in, boolean out.
     */
    STATIC_SET("onStaticSet",
        FunctionDescriptor.of(
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),

    /**
     * Identical in shape to CALL_AS_FUNCTION, including the JAVA_LONG in fourth position.
     */
    STATIC_FUNCTION("onStaticFunction",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS,
            ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS, ValueLayout.ADDRESS
        )),
}
