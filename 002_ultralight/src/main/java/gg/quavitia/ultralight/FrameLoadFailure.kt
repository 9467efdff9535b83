/*
 * Describes a failed frame load: its frame, URL, and the error's description, domain and code.
 */
package gg.quavitia.ultralight

data class FrameLoadFailure(
    val frameId: Long,
    val isMainFrame: Boolean,
    val url: String,
    val description: String,
    val errorDomain: String,
    val errorCode: Int,
)
