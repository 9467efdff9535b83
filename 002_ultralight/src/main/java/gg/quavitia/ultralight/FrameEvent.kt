/*
 * Immutable value naming a frame by id, main-frame flag and URL.
 */
package gg.quavitia.ultralight

data class FrameEvent(
    val frameId: Long,
    val isMainFrame: Boolean,
    val url: String,
)
