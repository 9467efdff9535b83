/*
 * Thrown when the Ultralight native libraries can't be loaded; the message lists every path tried.
 */
package gg.quavitia.ultralight

public class UltralightLoadException(message: String) : RuntimeException(message)
