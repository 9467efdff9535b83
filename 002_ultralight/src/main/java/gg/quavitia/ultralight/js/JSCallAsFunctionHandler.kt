/*
 * Implemented by Kotlin code whose returned value becomes the JavaScript call's result.
 */
package gg.quavitia.ultralight.js

/** Handler for calls to a host object as a function. */
fun interface JSCallAsFunctionHandler {
    operator fun invoke(self: JSObject, thisObject: JSObject, arguments: JSArguments): JSValue
}
