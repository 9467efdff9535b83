/*
 * Mouse button codes for native events, with a reverse lookup from integer code to constant.
 */
package gg.quavitia.ultralight.input

enum class MouseButton(val value: Int) {
    NONE(0),
    LEFT(1),
    MIDDLE(2),
    RIGHT(3);

    companion object {
        private val byValue = entries.associateBy { it.value }
        fun fromValueOrNull(value: Int): MouseButton? = byValue[value]
        /**
         * Codes outside 0..3, such as 4, throw here, while fromValueOrNull returns null instead.
         */
        fun fromValue(value: Int): MouseButton = byValue[value]
            ?: throw IllegalArgumentException("Unknown ULMouseButton value: $value")
    }
}
