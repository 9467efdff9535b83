package gg.quavitia.ultralight.js

/**
 * Adds the names of the properties of `thisObject` to `accumulator`.
 */
public typealias JSGetPropertyNamesHandler = (accumulator: JSPropertyNameAccumulator, context: JSContext, thisObject: JSObject) -> Unit
