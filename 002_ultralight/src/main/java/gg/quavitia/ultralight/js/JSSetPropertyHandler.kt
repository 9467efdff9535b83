package gg.quavitia.ultralight.js

/**
 * Handles assigning `value` to the property `name` of `thisObject`; returns
 * `null` if it does not handle the property.
 */
public typealias JSSetPropertyHandler = (name: String, value: JSValue, context: JSContext, thisObject: JSObject) -> Boolean?
