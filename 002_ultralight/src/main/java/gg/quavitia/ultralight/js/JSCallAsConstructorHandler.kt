/*
 * Implemented by Kotlin code that builds the object a JavaScript new expression returns.
 */
package gg.quavitia.ultralight.js

/** Handler for calls to a host object as a constructor. */
fun interface JSCallAsConstructorHandler {
    operator fun invoke(self: JSObject, arguments: JSArguments): JSObject
}
