/*
 * Holds whether an inspector view is local and which URL it inspects.
 */
package gg.quavitia.ultralight

data class InspectorViewRequest(
    val isLocal: Boolean,
    val inspectedUrl: String,
)
