package gg.quavitia.ultralight

/**
 * A request to open a new child view. [popupRect] describes the popup area when [isPopup] is true.
 */
public data class ChildViewRequest(
    val openerUrl: String,
    val targetUrl: String,
    val isPopup: Boolean,
    val popupRect: IntRect,
)
