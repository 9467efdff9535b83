/*
 * Computes the per-command transform uniform. compute builds the projection into a scratch array,
 * reads the command's 16 floats from native memory, multiplies projection by that matrix and
 * writes the product to the destination segment. All three scratch arrays must hold 16 floats and
 * are overwritten on each call.
 */
package gg.quavitia.ultralight.opengl

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

// Builds the shader transform: an orthographic projection for the render target multiplied by
// the command's 'Transform' matrix. Matrices are column-major. Without flipY the projection is:
//
//    -----------------------------------
//     2.0 / width,  0,             0,    -1.0
//     0,           -2.0 / height,  0,     1.0
//     0,            0,             1.0,   0
//     0,            0,             0,     1.0
//    -----------------------------------
//
// flipY negates the Y scale and the Y offset.

internal object GlProjection {
    fun orthographic(width: Float, height: Float, flipY: Boolean, out: FloatArray) {
        out.fill(0f)
        out[0] = 2f / width
        // Example: with height 600 and no flipY, out[5] is -2/600, so pixel y 0 maps to clip 1 at
        // the top and y 600 maps to -1.
        out[5] = if (flipY) 2f / height else -2f / height
        out[10] = 1f
        // In column-major order, out[12] and out[13] are the X and Y translation.
        out[12] = -1f
        out[13] = if (flipY) -1f else 1f
        out[15] = 1f
    }

    fun multiply(a: FloatArray, b: FloatArray, out: FloatArray) {
        for (column in 0 until 4) {
            for (row in 0 until 4) {
                var sum = 0f
                // Indices are column * 4 + row, so out = a * b, meaning b's transform applies
                // before a's.
                for (k in 0 until 4) sum += a[k * 4 + row] * b[column * 4 + k]
                out[column * 4 + row] = sum
            }
        }
    }

    fun compute(
        source: MemorySegment,
        transformOffset: Long,
        width: Int,
        height: Int,
        flipY: Boolean,
        destination: MemorySegment,
        projection: FloatArray,
        transform: FloatArray,
        product: FloatArray,
    ) {
        orthographic(width.toFloat(), height.toFloat(), flipY, projection)
        for (i in 0 until 16) {
            // Reads 16 consecutive native-order floats starting at transformOffset.
            transform[i] = source.get(ValueLayout.JAVA_FLOAT, transformOffset + i * Float.SIZE_BYTES.toLong())
        }
        multiply(projection, transform, product)
        for (i in 0 until 16) {
            // Writes from offset 0, so destination must hold at least 64 bytes.
            destination.set(ValueLayout.JAVA_FLOAT, i * Float.SIZE_BYTES.toLong(), product[i])
        }
    }
}
