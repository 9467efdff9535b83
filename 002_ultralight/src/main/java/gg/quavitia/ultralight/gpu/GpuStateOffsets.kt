/*
 * Holds fixed byte offsets for reading individual fields out of the native GPU state struct.
 */
package gg.quavitia.ultralight.gpu

/**
 * Byte offsets of fields inside the ULGPUState struct.
 */
internal object GpuStateOffsets {
    const val TRANSFORM: Long = 8
    const val UNIFORM_SCALAR: Long = 92
    const val UNIFORM_VECTOR: Long = 124
    const val CLIP: Long = 256
}
