package gg.quavitia.ultralight.js

/**
 * The Kotlin side of a host function/constructor: the call body and the
 * optional construct body.
 */
internal class HostFunctionRecord(
    val body: (receiver: JSObject, arguments: JSArguments) -> Any?,
    val construct: ((JSObject, JSArguments) -> JSObject)?,
)
