package gg.quavitia.ultralight.js

/**
 * Handler that deletes a named property; returns whether it handled the deletion.
 */
public typealias JSDeletePropertyHandler = (JSObject, String) -> Boolean
