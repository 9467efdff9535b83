package gg.quavitia.ultralight.js

/**
 * Decides whether `thisObject` has the property `name`; returns `null` if it
 * does not decide.
 */
public typealias JSHasPropertyHandler = (name: String, context: JSContext, thisObject: JSObject) -> Boolean?
