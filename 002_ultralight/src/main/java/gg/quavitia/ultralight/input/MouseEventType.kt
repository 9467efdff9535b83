/*
 * Mouse event kinds and their native integer codes, with a reverse lookup by code.
 */
package gg.quavitia.ultralight.input

enum class MouseEventType(val value: Int) {
    MOUSE_MOVED(0),
    MOUSE_DOWN(1),
    MOUSE_UP(2);

    companion object {
        private val byValue = entries.associateBy { it.value }
        fun fromValueOrNull(value: Int): MouseEventType? = byValue[value]
        /**
         * Unknown codes, such as 3, throw here instead of returning null.
         */
        fun fromValue(value: Int): MouseEventType = byValue[value]
            ?: throw IllegalArgumentException("Unknown ULMouseEventType value: $value")
    }
}
