/*
 * Maps the integer codes from JSValueGetType to enum constants through a lookup map. fromValue
 * throws IllegalArgumentException for an unknown code, while fromValueOrNull returns null.
 */
package gg.quavitia.ultralight.js

/** Mirrors `JSType`. */
enum class JSType(val value: Int) {
    UNDEFINED(0),
    NULL(1),
    BOOLEAN(2),
    NUMBER(3),
    STRING(4),
    OBJECT(5),
    SYMBOL(6),
    ;

    companion object {
        private val byValue = entries.associateBy { it.value }
        fun fromValueOrNull(value: Int): JSType? = byValue[value]
        fun fromValue(value: Int): JSType =
            requireNotNull(byValue[value]) { "Unknown JSType value: $value" }
    }
}
