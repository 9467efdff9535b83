package gg.quavitia.ultralight

enum class MessageLevel(val value: Int) {
    LOG(0),
    WARNING(1),
    ERROR(2),
    DEBUG(3),
    INFO(4),
    ;

    /**
     * Maps native message level integers to entries.
     */
    companion object {
        private val byValue = entries.associateBy { it.value }

        /**
         * Returns null for unknown values, while fromValue throws IllegalArgumentException
         * instead.
         */
        fun fromValueOrNull(value: Int): MessageLevel? = byValue[value]

        fun fromValue(value: Int): MessageLevel =
            fromValueOrNull(value)
                ?: throw IllegalArgumentException("Unknown ULMessageLevel value: $value")
    }
}
