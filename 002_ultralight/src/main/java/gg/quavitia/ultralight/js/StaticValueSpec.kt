/*
 * Describes one static property; a null setter leaves the native setProperty slot NULL.
 */
package gg.quavitia.ultralight.js

class StaticValueSpec(
    val name: String,
    val attributes: JSPropertyAttributes,
    val getter: (JSObject) -> Any?,
    val setter: ((JSObject, JSValue) -> Unit)?,
)
