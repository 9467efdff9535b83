/*
 * Holds raw class attribute bits in an inline value class, so flags combine with or and plus and
 * are tested with contains.
 */
package gg.quavitia.ultralight.js

/**
 * Behavior-flag container for JavaScript class attributes.
 *
 * @property bits The raw native flag bits.
 */
@JvmInline
public value class JSClassAttributes(
    public val bits: Int,
) {
    /** Returns this flag set combined with [other]. */
    public infix fun or(other: JSClassAttributes): JSClassAttributes =
        JSClassAttributes(bits or other.bits)

    /** Returns this flag set combined with [other]. */
    public operator fun plus(other: JSClassAttributes): JSClassAttributes = or(other)

    /** Whether this flag set contains every flag in [other]. */
    public infix fun contains(other: JSClassAttributes): Boolean =
        (bits and other.bits) == other.bits

    /**
     * Only the exact values 0 and NO_AUTOMATIC_PROTOTYPE get names. Any other mix prints as hex,
     * so bits 3 gives 0x3.
     */
    override fun toString(): String = when (bits) {
        0 -> "NONE"
        NO_AUTOMATIC_PROTOTYPE.bits -> "NO_AUTOMATIC_PROTOTYPE"
        else -> "0x${bits.toString(16)}"
    }

    public companion object {
        /**
         * NONE is contained in every set, since (bits and 0) == 0 holds for any bits.
         */
        public val NONE: JSClassAttributes = JSClassAttributes(0)
        public val NO_AUTOMATIC_PROTOTYPE: JSClassAttributes = JSClassAttributes(2)
    }
}
