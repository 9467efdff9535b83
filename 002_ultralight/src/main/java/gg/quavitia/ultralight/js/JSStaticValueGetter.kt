package gg.quavitia.ultralight.js

/**
 * Returns the value of a static property read on `thisObject`.
 */
public typealias JSStaticValueGetter = (
    thisObject: JSObject,
    context: JSContext,
) -> Any?
