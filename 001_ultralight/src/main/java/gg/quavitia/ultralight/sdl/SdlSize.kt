/*
 * Data-class equality compares both sides; a 0×10 size is empty.
 */
package gg.quavitia.ultralight.sdl

/** Integer width and height; empty when either side is not positive. */
data class SdlSize(
	val width: Int,
	val height: Int,
) {
	val isEmpty: Boolean get() = width <= 0 || height <= 0
}
