package gg.quavitia.ultralight.js

/**
 * Constructs the object created by calling `constructorObject` as a
 * constructor with `args`.
 */
public typealias JSHostConstructor = (constructorObject: JSObject, args: List<JSValue>, context: JSContext) -> JSObject
