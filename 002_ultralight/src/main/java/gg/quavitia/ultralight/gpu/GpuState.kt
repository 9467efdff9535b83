/*
 * Exposes one native GPU state record through getters that read the segment at offsets looked up
 * once from the GPU_STATE layout. Array fields come in two forms. The properties copy floats into
 * a fresh FloatArray on each access. The Buffer methods return FloatBuffer views over the same
 * native memory, so those views see later writes and need the segment to stay alive.
 * applyProjection hands the transform and viewport to the native library to build a projected
 * matrix.
 */
package gg.quavitia.ultralight.gpu

import gg.quavitia.ultralight.IntRect
import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.raw.UlGpuDriver
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.JAVA_BOOLEAN
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_FLOAT
import java.lang.foreign.ValueLayout.JAVA_INT
import java.nio.ByteOrder
import java.nio.FloatBuffer

public class GpuState(
    public val nativeSegment: MemorySegment,
) {
    public val viewportWidth: Int
        get() = nativeSegment.get(JAVA_INT, VIEWPORT_WIDTH)

    public val viewportHeight: Int
        get() = nativeSegment.get(JAVA_INT, VIEWPORT_HEIGHT)

    /**
     * A 4x4 matrix stored as 16 floats (64 bytes), copied on each access.
     */
    public val transform: FloatArray
        get() = floats(TRANSFORM, 16)

    public val enableTexturing: Boolean
        get() = nativeSegment.get(JAVA_BOOLEAN, ENABLE_TEXTURING)

    public val enableBlend: Boolean
        get() = nativeSegment.get(JAVA_BOOLEAN, ENABLE_BLEND)

    /**
     * The byte is widened as unsigned before lookup, so values 128 to 255 stay positive.
     */
    public val shaderType: ShaderType
        get() = ShaderType.fromValue(nativeSegment.get(JAVA_BYTE, SHADER_TYPE).toInt() and 0xff)

    public val renderBufferId: Int
        get() = nativeSegment.get(JAVA_INT, RENDER_BUFFER_ID)

    public val texture1Id: Int
        get() = nativeSegment.get(JAVA_INT, TEXTURE_1_ID)

    public val texture2Id: Int
        get() = nativeSegment.get(JAVA_INT, TEXTURE_2_ID)

    public val texture3Id: Int
        get() = nativeSegment.get(JAVA_INT, TEXTURE_3_ID)

    public val uniformScalar: FloatArray
        get() = floats(UNIFORM_SCALAR, 8)

    public val uniformVector: FloatArray
        get() = floats(UNIFORM_VECTOR, 32)

    /**
     * Read as an unsigned byte, giving 0 to 255. The clip property still copies all 128 floats
     * whatever this count is.
     */
    public val clipSize: Int
        get() = nativeSegment.get(JAVA_BYTE, CLIP_SIZE).toInt() and 0xff

    /**
     * 128 floats is 512 bytes, copied whole on each access.
     */
    public val clip: FloatArray
        get() = floats(CLIP, 128)

    public val enableScissor: Boolean
        get() = nativeSegment.get(JAVA_BOOLEAN, ENABLE_SCISSOR)

    public val scissorRect: IntRect
        get() = IntRect.read(nativeSegment, SCISSOR_RECT)

    public fun transformBuffer(): FloatBuffer = floatBuffer(TRANSFORM, 16)

    public fun uniformScalarBuffer(): FloatBuffer = floatBuffer(UNIFORM_SCALAR, 8)

    public fun uniformVectorBuffer(): FloatBuffer = floatBuffer(UNIFORM_VECTOR, 32)

    public fun clipBuffer(): FloatBuffer = floatBuffer(CLIP, 128)

    /**
     * The temporary confined arena backs the native result. toArray copies that result onto the
     * heap before use closes the arena and frees it.
     */
    public fun applyProjection(flipY: Boolean): FloatArray = Arena.ofConfined().use { arena ->
        val transform = nativeSegment.asSlice(TRANSFORM, Layouts.MATRIX_4X4.byteSize())
        UlGpuDriver.ulApplyProjection(arena, transform, viewportWidth.toFloat(), viewportHeight.toFloat(), flipY)
            .toArray(JAVA_FLOAT)
    }

    /**
     * count * 4L computes the byte length as a Long; for example, 32 floats give 128 bytes.
     * asSlice throws if the range runs past the segment's end.
     */
    private fun floats(offset: Long, count: Int): FloatArray =
        nativeSegment.asSlice(offset, count * 4L).toArray(JAVA_FLOAT)

    /**
     * asByteBuffer defaults to big-endian, so native order must be set before asFloatBuffer, or
     * each float would be read with its bytes swapped.
     */
    private fun floatBuffer(offset: Long, count: Int): FloatBuffer =
        nativeSegment.asSlice(offset, count * 4L)
            .asByteBuffer()
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    public companion object {
        // GpuCommand uses this to slice its embedded state.
        public val SIZE: Long = Layouts.GPU_STATE.byteSize()

        private val VIEWPORT_WIDTH = Layouts.offset(Layouts.GPU_STATE, "viewport_width")
        private val VIEWPORT_HEIGHT = Layouts.offset(Layouts.GPU_STATE, "viewport_height")
        private val TRANSFORM = Layouts.offset(Layouts.GPU_STATE, "transform")
        private val ENABLE_TEXTURING = Layouts.offset(Layouts.GPU_STATE, "enable_texturing")
        private val ENABLE_BLEND = Layouts.offset(Layouts.GPU_STATE, "enable_blend")
        private val SHADER_TYPE = Layouts.offset(Layouts.GPU_STATE, "shader_type")
        private val RENDER_BUFFER_ID = Layouts.offset(Layouts.GPU_STATE, "render_buffer_id")
        private val TEXTURE_1_ID = Layouts.offset(Layouts.GPU_STATE, "texture_1_id")
        private val TEXTURE_2_ID = Layouts.offset(Layouts.GPU_STATE, "texture_2_id")
        private val TEXTURE_3_ID = Layouts.offset(Layouts.GPU_STATE, "texture_3_id")
        private val UNIFORM_SCALAR = Layouts.offset(Layouts.GPU_STATE, "uniform_scalar")
        private val UNIFORM_VECTOR = Layouts.offset(Layouts.GPU_STATE, "uniform_vector")
        private val CLIP_SIZE = Layouts.offset(Layouts.GPU_STATE, "clip_size")
        private val CLIP = Layouts.offset(Layouts.GPU_STATE, "clip")
        private val ENABLE_SCISSOR = Layouts.offset(Layouts.GPU_STATE, "enable_scissor")
        private val SCISSOR_RECT = Layouts.offset(Layouts.GPU_STATE, "scissor_rect")

        public fun fromNative(segment: MemorySegment): GpuState = GpuState(segment)
    }
}
