/*
 * Maps native shader type integers to constants, through a map built once from entries.
 */
package gg.quavitia.ultralight.gpu

public enum class ShaderType(public val value: Int) {
    FILL(0),
    FILL_PATH(1);

    public companion object {
        private val byValue = entries.associateBy { it.value }

        public fun fromValueOrNull(value: Int): ShaderType? = byValue[value]

        /**
         * Unlike fromValueOrNull, an unknown value such as 2 throws instead of returning null.
         */
        public fun fromValue(value: Int): ShaderType =
            byValue[value] ?: throw IllegalArgumentException("Unknown ULShaderType value: $value")
    }
}
