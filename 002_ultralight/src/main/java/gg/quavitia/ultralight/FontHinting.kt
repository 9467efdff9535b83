/*
 * Maps native hinting Ints to enum entries: fromValue(2) gives MONOCHROME, and fromValue(3) throws
 * IllegalArgumentException.
 */
package gg.quavitia.ultralight

enum class FontHinting(
    val value: Int,
) {
    SMOOTH(0),
    NORMAL(1),
    MONOCHROME(2),
    ;

    companion object {
        private val byValue = entries.associateBy { it.value }

        fun fromValue(value: Int): FontHinting = requireNotNull(byValue[value]) { "Unknown ULFontHinting value: $value" }

        /**
         * Returns null instead of throwing on an unknown value.
         */
        fun fromValueOrNull(value: Int): FontHinting? = byValue[value]
    }
}
