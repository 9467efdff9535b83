package gg.quavitia.ultralight

/**
 * Javascript evaluation exception.
 */
public class ScriptException(message: String) : RuntimeException(message)
