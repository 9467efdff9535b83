/*
 * Lists the native vertex formats with their per-vertex stride and their interleaved attribute
 * layout. vertexCount in VertexBuffer divides by the stride, so the stride must stay equal to the
 * end of the last attribute whenever an offset changes.
 */
package gg.quavitia.ultralight.gpu

public enum class VertexBufferFormat(
    public val value: Int,
    public val stride: Int,
    public val attributes: List<VertexAttribute>,
) {
    /**
     * The stride of 20 is pos, two floats of 8 bytes, then color, four bytes of 4, then obj, two
     * floats of 8. Each offset starts where the previous attribute ends: 0, 8 and 12.
     */
    VERTEX_2F_4UB_2F(
        value = 0,
        stride = 20, // 8 + 4 + 8
        attributes = listOf(
            VertexAttribute("pos", offset = 0, componentCount = 2, type = VertexAttributeType.FLOAT),
            VertexAttribute("color", offset = 8, componentCount = 4, type = VertexAttributeType.UNSIGNED_BYTE),
            VertexAttribute("obj", offset = 12, componentCount = 2, type = VertexAttributeType.FLOAT),
        ),
    ),
    /**
     * pos takes 8 bytes, color 4, tex 8 and obj 8, which brings the offset to 28. Then come seven
     * four-float data slots of 16 bytes each, at offsets 28 through 124. The last one ends at 140,
     * the stride.
     */
    VERTEX_2F_4UB_2F_2F_28F(
        value = 1,
        stride = 140, // 8 + 4 + 8 + 8 + 7 * 16
        attributes = listOf(
            VertexAttribute("pos", offset = 0, componentCount = 2, type = VertexAttributeType.FLOAT),
            VertexAttribute("color", offset = 8, componentCount = 4, type = VertexAttributeType.UNSIGNED_BYTE),
            VertexAttribute("tex", offset = 12, componentCount = 2, type = VertexAttributeType.FLOAT),
            VertexAttribute("obj", offset = 20, componentCount = 2, type = VertexAttributeType.FLOAT),
            VertexAttribute("data0", offset = 28, componentCount = 4, type = VertexAttributeType.FLOAT),
            VertexAttribute("data1", offset = 44, componentCount = 4, type = VertexAttributeType.FLOAT),
            VertexAttribute("data2", offset = 60, componentCount = 4, type = VertexAttributeType.FLOAT),
            VertexAttribute("data3", offset = 76, componentCount = 4, type = VertexAttributeType.FLOAT),
            VertexAttribute("data4", offset = 92, componentCount = 4, type = VertexAttributeType.FLOAT),
            VertexAttribute("data5", offset = 108, componentCount = 4, type = VertexAttributeType.FLOAT),
            VertexAttribute("data6", offset = 124, componentCount = 4, type = VertexAttributeType.FLOAT),
        ),
    ),
    /**
     * The semicolon ends the entries so that the companion object can follow.
     */
    ;

    public companion object {
        /**
         * Scans the entries linearly for a matching code. There is no null-returning variant, so
         * an unknown value always throws.
         */
        public fun fromValue(value: Int): VertexBufferFormat =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unknown ULVertexBufferFormat value: $value")
    }
}
