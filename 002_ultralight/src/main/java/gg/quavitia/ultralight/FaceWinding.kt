/*
 * Maps native winding Ints to enum entries: fromValue(1) gives COUNTER_CLOCKWISE, and fromValue(2)
 * throws IllegalArgumentException.
 */
package gg.quavitia.ultralight

enum class FaceWinding(
    val value: Int,
) {
    CLOCKWISE(0),
    COUNTER_CLOCKWISE(1),
    ;

    companion object {
        private val byValue = entries.associateBy { it.value }

        fun fromValue(value: Int): FaceWinding = requireNotNull(byValue[value]) { "Unknown ULFaceWinding value: $value" }

        /**
         * Returns null instead of throwing on an unknown value.
         */
        fun fromValueOrNull(value: Int): FaceWinding? = byValue[value]
    }
}
