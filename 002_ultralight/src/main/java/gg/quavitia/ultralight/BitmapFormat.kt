/*
 * Maps Ultralight bitmap format numbers to enum entries in both directions, through value and a
 * lookup map built from entries.
 */
package gg.quavitia.ultralight

public enum class BitmapFormat(public val value: Int) {
    A8_UNORM(0),
    BGRA8_UNORM_SRGB(1);

    public companion object {
        /** Null for unknown values. */
        public fun fromValueOrNull(value: Int): BitmapFormat? = byValue[value]

        /**
         * Throws [IllegalArgumentException] for unknown values; see [fromValueOrNull].
         */
        public fun fromValue(value: Int): BitmapFormat =
            byValue[value] ?: throw IllegalArgumentException("Unknown ULBitmapFormat value: $value")

        /**
         * Keyed by value and built once when the companion initializes.
         */
        private val byValue = entries.associateBy { it.value }
    }
}
