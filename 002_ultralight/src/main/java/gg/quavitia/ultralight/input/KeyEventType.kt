/*
 * Maps key event kinds to the int codes used on the native side and looks them up by code.
 */
package gg.quavitia.ultralight.input

/**
 * Key event subtypes, mirroring the native ULKeyEventType values.
 */
enum class KeyEventType(val value: Int) {
    KEY_DOWN(0),
    KEY_UP(1),
    RAW_KEY_DOWN(2),
    CHAR(3),
    ;

    companion object {
        /**
         * Built once from entries so lookups by code need no scan.
         */
        private val byValue = entries.associateBy { it.value }

        fun fromValueOrNull(value: Int): KeyEventType? = byValue[value]

        /**
         * Throws IllegalArgumentException for an unknown code; fromValueOrNull returns null
         * instead.
         */
        fun fromValue(value: Int): KeyEventType =
            byValue[value]
                ?: throw IllegalArgumentException("Unknown ULKeyEventType value: $value")
    }
}
