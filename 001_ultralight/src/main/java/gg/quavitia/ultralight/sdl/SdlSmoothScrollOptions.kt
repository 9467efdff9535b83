/*
 * Holds the tuning values for smooth scrolling; construction throws IllegalArgumentException when
 * either value is zero or negative.
 */
package gg.quavitia.ultralight.sdl

data class SdlSmoothScrollOptions(
	/** Time constant in seconds. */
	val timeConstantSeconds: Double = 0.070,
	/** Upper bound applied to an individual animation frame, in seconds. */
	val maxFrameSeconds: Double = 0.050,
) {
	init {
		require(timeConstantSeconds > 0.0) { "timeConstantSeconds must be positive" }
		require(maxFrameSeconds > 0.0) { "maxFrameSeconds must be positive" }
	}
}
