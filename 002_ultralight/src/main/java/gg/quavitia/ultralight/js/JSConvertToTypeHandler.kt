package gg.quavitia.ultralight.js

/**
 * Conversion override for a JavaScriptCore type.
 */
public typealias JSConvertToTypeHandler = (JSObject, JSType) -> Any?
