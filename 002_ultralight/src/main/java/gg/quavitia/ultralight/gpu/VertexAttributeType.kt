/*
 * Lists vertex component types with their size in bytes, FLOAT 4 and UNSIGNED_BYTE 1.
 */
package gg.quavitia.ultralight.gpu

public enum class VertexAttributeType(public val byteSize: Int) {
    FLOAT(4),
    UNSIGNED_BYTE(1),
}
