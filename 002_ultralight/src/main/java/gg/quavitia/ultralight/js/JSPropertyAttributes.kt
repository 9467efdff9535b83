/*
 * Wraps an Int of property flags and gives it set-like operators. `plus` and `or` take the union,
 * `minus` clears bits, and `in` tests whether every bit of the operand is set. `toString` names
 * the known flags and shows any other bits in hex.
 */
package gg.quavitia.ultralight.js

/**
 * Bit flags describing a JavaScript property: [READ_ONLY], [DONT_ENUM] and
 * [DONT_DELETE].
 */
@JvmInline
public value class JSPropertyAttributes(public val bits: Int) {
    public operator fun plus(other: JSPropertyAttributes): JSPropertyAttributes = or(other)
    public infix fun or(other: JSPropertyAttributes): JSPropertyAttributes =
        JSPropertyAttributes(bits or other.bits)
    /**
     * Clears the operand's bits, for example 14 minus DONT_ENUM (4) gives 10.
     */
    public operator fun minus(other: JSPropertyAttributes): JSPropertyAttributes =
        JSPropertyAttributes(bits and other.bits.inv())
    /**
     * Infix `and` binds tighter than `==`. For example, 6 contains READ_ONLY because 6 and 2
     * equals 2, and every value contains NONE.
     */
    public operator fun contains(other: JSPropertyAttributes): Boolean =
        bits and other.bits == other.bits

    public val isReadOnly: Boolean get() = READ_ONLY in this
    public val isDontEnum: Boolean get() = DONT_ENUM in this
    public val isDontDelete: Boolean get() = DONT_DELETE in this

    override fun toString(): String {
        if (bits == 0) return "NONE"
        val names = ArrayList<String>(3)
        if (isReadOnly) names.add("READ_ONLY")
        if (isDontEnum) names.add("DONT_ENUM")
        if (isDontDelete) names.add("DONT_DELETE")
        // For bits 19, the known mask 14 leaves 17, so the result is "READ_ONLY|0x11".
        val unknown = bits and (READ_ONLY.bits or DONT_ENUM.bits or DONT_DELETE.bits).inv()
        if (unknown != 0) names.add("0x" + unknown.toString(16))
        return names.joinToString("|")
    }

    public companion object {
        public val NONE: JSPropertyAttributes = JSPropertyAttributes(0)
        public val READ_ONLY: JSPropertyAttributes = JSPropertyAttributes(2)
        public val DONT_ENUM: JSPropertyAttributes = JSPropertyAttributes(4)
        public val DONT_DELETE: JSPropertyAttributes = JSPropertyAttributes(8)
    }
}
