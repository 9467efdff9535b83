/*
 * Describes one vertex attribute: its name, byte offset, component count and type.
 */
package gg.quavitia.ultralight.gpu

public data class VertexAttribute(
    val name: String,
    val offset: Int,
    val componentCount: Int,
    val type: VertexAttributeType,
)
