/*
 * Defines one bit per key modifier and ORs a set of them into a single mask.
 */
package gg.quavitia.ultralight.input

/**
 * Key modifier flags for keyboard events.
 */
enum class KeyModifier(internal val mask: Int) {
    ALT(0x1),
    CTRL(0x2),
    META(0x4),
    SHIFT(0x8),
}

/**
 * An empty set yields 0.
 */
fun Set<KeyModifier>.toMask(): Int = fold(0) { acc, modifier -> acc or modifier.mask }
