package gg.quavitia.ultralight.js

/**
 * Handles reading the property `name` of `thisObject`; returns the value, or
 * `null` if it does not handle the property.
 */
public typealias JSGetPropertyHandler = (name: String, context: JSContext, thisObject: JSObject) -> JSValue?
