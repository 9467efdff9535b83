package gg.quavitia.ultralight.js

/**
 * Implements a host function called with `args` on `thisObject`.
 */
public typealias JSHostFunction = (args: List<JSValue>, context: JSContext, thisObject: JSObject) -> JSValue
