/*
 * Thrown when the native libraries can't be loaded; the message lists every path tried.
 */
package gg.quavitia.ultralight

public class UltralightLoadException(message: String) : RuntimeException(message)
