/*
 * Fallback queries answer with a String, optionally narrowed by characters, weight and italic
 * flag, while load returns a FontFile or null.
 */
package gg.quavitia.ultralight.platform

import gg.quavitia.ultralight.FontFile

/**
 * Font callbacks the engine uses to find fallback fonts and to load font
 * files by family, weight and style.
 */
interface FontLoader {
    fun getFallbackFont(): String
    fun getFallbackFontForCharacters(characters: String, weight: Int, italic: Boolean): String
    fun load(family: String, weight: Int, italic: Boolean): FontFile?
}
