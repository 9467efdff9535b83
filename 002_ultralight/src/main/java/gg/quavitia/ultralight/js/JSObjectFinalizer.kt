package gg.quavitia.ultralight.js

/**
 * Called when an object carrying the private `data` is finalized.
 */
public typealias JSObjectFinalizer = (data: Any?, context: JSContext) -> Unit
