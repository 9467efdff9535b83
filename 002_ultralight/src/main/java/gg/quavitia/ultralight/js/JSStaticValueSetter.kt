package gg.quavitia.ultralight.js

/**
 * Stores `value` for a static property written on `thisObject`.
 */
public typealias JSStaticValueSetter = (
    thisObject: JSObject,
    value: Any?,
    context: JSContext,
) -> Unit
