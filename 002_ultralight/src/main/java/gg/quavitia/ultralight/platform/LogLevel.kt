/*
 * Maps native log level numbers to enum constants and back.
 */
package gg.quavitia.ultralight.platform

/** Mirror of `ULLogLevel`. */
enum class LogLevel(val value: Int) {
    ERROR(0),
    WARNING(1),
    INFO(2);

    companion object {
        /**
         * Built once from entries; associateBy keeps the last constant if two share a value.
         */
        private val byValue: Map<Int, LogLevel> = entries.associateBy { it.value }

        /** Resolves a known ULLogLevel value, or null when unknown (lenient). */
        fun fromValueOrNull(value: Int): LogLevel? = byValue[value]

        /**
         * Strict variant: an unknown number such as 3 throws instead of returning null.
         */
        fun fromValue(value: Int): LogLevel =
            byValue[value] ?: throw IllegalArgumentException("Unknown ULLogLevel value: $value")
    }
}
