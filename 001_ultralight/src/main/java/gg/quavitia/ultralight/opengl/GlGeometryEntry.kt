/*
 * Pairs a geometry's vertex array and buffer ids with their byte sizes.
 */
package gg.quavitia.ultralight.opengl

internal class GlGeometryEntry(
    val vertexArray: Int,
    val vertexBuffer: Int,
    val indexBuffer: Int,
) {
    var vertexBytes: Long = 0
    var indexBytes: Long = 0
}
