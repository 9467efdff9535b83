/*
 * Each WindowFlag constant is a distinct single bit, so a set of flags ORs into one int without
 * overlap. The companion maps a single bit value back to its constant.
 */
package gg.quavitia.ultralight.appcore

/** Flags controlling a [Window]'s appearance and behavior. Combine as a [Set<WindowFlag>]. */
enum class WindowFlag(val value: Int) {
    BORDERLESS(1 shl 0),
    TITLED(1 shl 1),
    RESIZABLE(1 shl 2),
    MAXIMIZABLE(1 shl 3),
    HIDDEN(1 shl 4);

    companion object {
        /**
         * Keys are single bits only, so a combined mask such as 6 finds no entry.
         */
        private val byValue = entries.associateBy(WindowFlag::value)

        fun fromValueOrNull(value: Int): WindowFlag? = byValue[value]

        /**
         * Unlike fromValueOrNull, an unknown value raises IllegalArgumentException here instead of
         * returning null.
         */
        fun fromValue(value: Int): WindowFlag =
            byValue[value] ?: throw IllegalArgumentException("Unknown ULWindowFlags value: $value")
    }
}
