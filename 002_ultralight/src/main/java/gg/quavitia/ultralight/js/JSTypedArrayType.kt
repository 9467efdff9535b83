/*
 * Maps native typed-array kind codes to enum constants through a map built once from entries. For
 * example, fromValue(11) gives BIG_INT64_ARRAY. Codes outside 0..12 make fromValue throw
 * IllegalArgumentException, while fromValueOrNull returns null.
 */
package gg.quavitia.ultralight.js

/** Mirrors `JSTypedArrayType`. */
enum class JSTypedArrayType(val value: Int) {
    INT8_ARRAY(0),
    INT16_ARRAY(1),
    INT32_ARRAY(2),
    UINT8_ARRAY(3),
    UINT8_CLAMPED_ARRAY(4),
    UINT16_ARRAY(5),
    UINT32_ARRAY(6),
    FLOAT32_ARRAY(7),
    FLOAT64_ARRAY(8),
    ARRAY_BUFFER(9),
    NONE(10),
    BIG_INT64_ARRAY(11),
    BIG_UINT64_ARRAY(12);

    companion object {
        private val byValue = entries.associateBy { it.value }
        fun fromValueOrNull(value: Int): JSTypedArrayType? = byValue[value]
        fun fromValue(value: Int): JSTypedArrayType =
            requireNotNull(byValue[value]) { "Unknown JSTypedArrayType value: $value" }
    }
}
