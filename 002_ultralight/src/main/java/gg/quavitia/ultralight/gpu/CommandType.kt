/*
 * Maps native command-type integers to enum constants; fromValueOrNull returns null for an unknown
 * value, while fromValue throws IllegalArgumentException.
 */
package gg.quavitia.ultralight.gpu

public enum class CommandType(public val value: Int) {
    CLEAR_RENDER_BUFFER(0),
    DRAW_GEOMETRY(1);

    public companion object {
        private val byValue = entries.associateBy(CommandType::value)

        public fun fromValueOrNull(value: Int): CommandType? = byValue[value]

        public fun fromValue(value: Int): CommandType = byValue[value]
            ?: throw IllegalArgumentException("Unknown ULCommandType value: $value")
    }
}
