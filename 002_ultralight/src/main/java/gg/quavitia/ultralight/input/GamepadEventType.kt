/*
 * Maps gamepad connection states to the int codes used on the native side, and back.
 */
package gg.quavitia.ultralight.input

/**
 * Gamepad event subtypes, mirroring the native ULGamepadEventType values.
 */
enum class GamepadEventType(val value: Int) {
    CONNECTED(0),
    DISCONNECTED(1),
    ;

    companion object {
        /**
         * Built once from entries; if two entries shared a value, associateBy would keep only the
         * last.
         */
        private val byValue = entries.associateBy { it.value }

        fun fromValueOrNull(value: Int): GamepadEventType? = byValue[value]

        /**
         * Throws IllegalArgumentException for a code with no entry, where fromValueOrNull returns
         * null instead.
         */
        fun fromValue(value: Int): GamepadEventType =
            byValue[value]
                ?: throw IllegalArgumentException("Unknown ULGamepadEventType value: $value")
    }
}
