package gg.quavitia.ultralight.js

/**
 * Called to initialize `thisObject` when it is created.
 */
public typealias JSObjectInitializer = (context: JSContext, thisObject: JSObject) -> Unit
