/*
 * Scroll event kinds and their native integer codes, with a reverse lookup by code.
 */
package gg.quavitia.ultralight.input

enum class ScrollEventType(val value: Int) {
    SCROLL_BY_PIXEL(0),
    SCROLL_BY_PAGE(1);

    companion object {
        private val byValue = entries.associateBy { it.value }
        fun fromValueOrNull(value: Int): ScrollEventType? = byValue[value]
        /**
         * Only 0 and 1 resolve here, and any other code throws.
         */
        fun fromValue(value: Int): ScrollEventType = byValue[value]
            ?: throw IllegalArgumentException("Unknown ULScrollEventType value: $value")
    }
}
