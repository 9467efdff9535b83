/*
 * Describes one static function: its property name, attributes and the Kotlin body run on each
 * call.
 */
package gg.quavitia.ultralight.js

class StaticFunctionSpec(
    val name: String,
    val attributes: JSPropertyAttributes,
    val body: (JSObject, JSArguments) -> Any?,
)
