/*
 * Maps native cursor numbers to enum entries in both directions, through value and a lookup map
 * built from entries.
 */
package gg.quavitia.ultralight

/**
 * Each entry's value equals its ordinal, from POINTER at 0 to CUSTOM at 43.
 */
public enum class Cursor(public val value: Int) {
    POINTER(0),
    CROSS(1),
    HAND(2),
    I_BEAM(3),
    WAIT(4),
    HELP(5),
    EAST_RESIZE(6),
    NORTH_RESIZE(7),
    NORTH_EAST_RESIZE(8),
    NORTH_WEST_RESIZE(9),
    SOUTH_RESIZE(10),
    SOUTH_EAST_RESIZE(11),
    SOUTH_WEST_RESIZE(12),
    WEST_RESIZE(13),
    NORTH_SOUTH_RESIZE(14),
    EAST_WEST_RESIZE(15),
    NORTH_EAST_SOUTH_WEST_RESIZE(16),
    NORTH_WEST_SOUTH_EAST_RESIZE(17),
    COLUMN_RESIZE(18),
    ROW_RESIZE(19),
    MIDDLE_PANNING(20),
    EAST_PANNING(21),
    NORTH_PANNING(22),
    NORTH_EAST_PANNING(23),
    NORTH_WEST_PANNING(24),
    SOUTH_PANNING(25),
    SOUTH_EAST_PANNING(26),
    SOUTH_WEST_PANNING(27),
    WEST_PANNING(28),
    MOVE(29),
    VERTICAL_TEXT(30),
    CELL(31),
    CONTEXT_MENU(32),
    ALIAS(33),
    PROGRESS(34),
    NO_DROP(35),
    COPY(36),
    NONE(37),
    NOT_ALLOWED(38),
    ZOOM_IN(39),
    ZOOM_OUT(40),
    GRAB(41),
    GRABBING(42),
    CUSTOM(43);

    public companion object {
        /**
         * Built once from entries; the values are unique, so each maps to one entry.
         */
        private val byValue = entries.associateBy { it.value }

        /** Null for unknown values. */
        public fun fromValueOrNull(value: Int): Cursor? = byValue[value]
    }
}
