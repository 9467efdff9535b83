package gg.quavitia.ultralight.js

/**
 * Decides whether `instance` is an instance of the constructor `thisObject`;
 * returns `null` if it does not decide.
 */
public typealias JSHasInstanceHandler = (instance: JSValue, context: JSContext, thisObject: JSObject) -> Boolean?
