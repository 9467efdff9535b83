/*
 * Builds Foreign Function & Memory API struct layouts that mirror Ultralight and JavaScriptCore C
 * structs, so callers can compute byte offsets and sizes for reading and writing native memory.
 * The small factories give each primitive a name, because offset() looks fields up by
 * group-element name. Composite layouts reuse earlier ones: RECT sits inside RENDER_TARGET,
 * MATRIX_4X4 and VEC4 inside GPU_STATE, and GPU_STATE inside COMMAND. Object properties initialize
 * top to bottom, so each nested layout must be declared before its user. Example:
 * offset(RENDER_TARGET, "uv_coords") is 28, from the bool, 3 padding bytes and six 4-byte ints.
 */
package gg.quavitia.ultralight.internal

import java.lang.foreign.AddressLayout
import java.lang.foreign.MemoryLayout
import java.lang.foreign.PaddingLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

/**
 * Foreign memory layouts for the Ultralight C structures exchanged across the FFM
 * boundary.
 *
 * The full layout of each structure (including explicit paddings) is reproduced so
 * that computed field offsets match the C definitions. Paddings are not exposed as
 * named fields.
 */
internal object Layouts {

    /**
     * JAVA_FLOAT is 4 bytes with 4-byte alignment. RECT is therefore 16 bytes, with left at 0, top
     * at 4, right at 8 and bottom at 12, and it keeps that size when nested as uv_coords.
     */
    private fun f32(name: String): ValueLayout.OfFloat = ValueLayout.JAVA_FLOAT.withName(name)

    /**
     * JAVA_INT is 4 bytes with 4-byte alignment. structLayout rejects a member whose offset breaks
     * its alignment. That is why RENDER_TARGET needs pad(3) after its 1-byte bool: with it, width
     * sits at offset 4 instead of 1.
     */
    private fun i32(name: String): ValueLayout.OfInt = ValueLayout.JAVA_INT.withName(name)

    /**
     * JAVA_BYTE takes one byte with no alignment requirement. In GPU_STATE, enable_texturing,
     * enable_blend and shader_type fill offsets 72 to 74 after the 64-byte transform. pad(1) then
     * brings render_buffer_id to offset 76.
     */
    private fun u8(name: String): ValueLayout.OfByte = ValueLayout.JAVA_BYTE.withName(name)

    /**
     * JAVA_BOOLEAN takes one byte, matching a one-byte C bool. In RENDER_BUFFER the two flags sit
     * at offsets 12 and 13, and pad(2) rounds the struct up to 16 bytes.
     */
    private fun bool(name: String): ValueLayout.OfBoolean = ValueLayout.JAVA_BOOLEAN.withName(name)

    /**
     * ADDRESS has the platform pointer size and alignment, 8 bytes on 64-bit. This is why
     * INDEX_BUFFER and COMMAND_LIST pad their leading 4-byte int so the pointer lands at offset 8.
     * It also makes callbackTable sizes a multiple of pointer size, for example 14 entries × 8 =
     * 112 bytes for GPU_DRIVER.
     */
    private fun ptr(name: String): AddressLayout = ValueLayout.ADDRESS.withName(name)

    /**
     * Padding layouts carry no name, so offset() cannot resolve them. Trailing pads round the
     * total size to a multiple of the widest alignment, so arrays of the struct stride correctly:
     * JS_STATIC_FUNCTION is 8 + 8 + 4 + 4 = 24 bytes.
     */
    private fun pad(bytes: Long): PaddingLayout = MemoryLayout.paddingLayout(bytes)

    /** A C struct consisting solely of function pointer fields. */
    private fun callbackTable(name: String, vararg fields: String): StructLayout =
        MemoryLayout
            .structLayout(*fields.map { ptr(it) }.toTypedArray())
            .withName(name)

    /** ULRect { float left, top, right, bottom; } */
    val RECT: StructLayout = MemoryLayout
        .structLayout(f32("left"), f32("top"), f32("right"), f32("bottom"))
        .withName("ULRect")

    /** ULIntRect { int left, top, right, bottom; } */
    val INT_RECT: StructLayout = MemoryLayout
        .structLayout(i32("left"), i32("top"), i32("right"), i32("bottom"))
        .withName("ULIntRect")

    /** ULRenderTarget */
    val RENDER_TARGET: StructLayout = MemoryLayout
        .structLayout(
            bool("is_empty"),
            pad(3),
            i32("width"),
            i32("height"),
            i32("texture_id"),
            i32("texture_width"),
            i32("texture_height"),
            i32("texture_format"),
            RECT.withName("uv_coords"),
            i32("render_buffer_id"),
        )
        .withName("ULRenderTarget")

    /** ULMatrix4x4 { float data[16]; } */
    val MATRIX_4X4: StructLayout = MemoryLayout
        .structLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_FLOAT).withName("data"))
        .withName("ULMatrix4x4")

    /** ULvec4 { float value[4]; } */
    private val VEC4: StructLayout = MemoryLayout
        .structLayout(MemoryLayout.sequenceLayout(4, ValueLayout.JAVA_FLOAT).withName("value"))
        .withName("ULvec4")

    /** ULRenderBuffer */
    val RENDER_BUFFER: StructLayout = MemoryLayout
        .structLayout(
            i32("texture_id"),
            i32("width"),
            i32("height"),
            bool("has_stencil_buffer"),
            bool("has_depth_buffer"),
            pad(2),
        )
        .withName("ULRenderBuffer")

    /** ULVertexBuffer */
    val VERTEX_BUFFER: StructLayout = MemoryLayout
        .structLayout(i32("format"), i32("size"), ptr("data"))
        .withName("ULVertexBuffer")

    /** ULIndexBuffer */
    val INDEX_BUFFER: StructLayout = MemoryLayout
        .structLayout(
            i32("size"),
            pad(4),
            ptr("data"),
        )
        .withName("ULIndexBuffer")

    /** ULGPUState */
    val GPU_STATE: StructLayout = MemoryLayout
        .structLayout(
            i32("viewport_width"),
            i32("viewport_height"),
            MATRIX_4X4.withName("transform"),
            bool("enable_texturing"),
            bool("enable_blend"),
            u8("shader_type"),
            pad(1),
            i32("render_buffer_id"),
            i32("texture_1_id"),
            i32("texture_2_id"),
            i32("texture_3_id"),
            MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_FLOAT).withName("uniform_scalar"),
            MemoryLayout.sequenceLayout(8, VEC4).withName("uniform_vector"),
            u8("clip_size"),
            pad(3),
            MemoryLayout.sequenceLayout(8, MATRIX_4X4).withName("clip"),
            bool("enable_scissor"),
            pad(3),
            INT_RECT.withName("scissor_rect"),
        )
        .withName("ULGPUState")

    /** ULCommand */
    val COMMAND: StructLayout = MemoryLayout
        .structLayout(
            u8("command_type"),
            pad(3),
            GPU_STATE.withName("gpu_state"),
            i32("geometry_id"),
            i32("indices_count"),
            i32("indices_offset"),
        )
        .withName("ULCommand")

    /** ULCommandList { uint32_t size; ULCommand* commands; } */
    val COMMAND_LIST: StructLayout = MemoryLayout
        .structLayout(
            i32("size"),
            pad(4),
            ptr("commands"),
        )
        .withName("ULCommandList")

    /** ULGPUDriver — every field is a callback pointer */
    val GPU_DRIVER: StructLayout = callbackTable(
        "ULGPUDriver",
        "begin_synchronize",
        "end_synchronize",
        "next_texture_id",
        "create_texture",
        "update_texture",
        "destroy_texture",
        "next_render_buffer_id",
        "create_render_buffer",
        "destroy_render_buffer",
        "next_geometry_id",
        "create_geometry",
        "update_geometry",
        "destroy_geometry",
        "update_command_list",
    )

    /** ULLogger — every field is a callback pointer */
    val LOGGER: StructLayout = callbackTable("ULLogger", "log_message")

    /** ULFileSystem — every field is a callback pointer */
    val FILE_SYSTEM: StructLayout = callbackTable(
        "ULFileSystem",
        "file_exists",
        "get_file_mime_type",
        "get_file_charset",
        "open_file",
    )

    /** ULFontLoader — every field is a callback pointer */
    val FONT_LOADER: StructLayout = callbackTable(
        "ULFontLoader",
        "get_fallback_font",
        "get_fallback_font_for_characters",
        "load",
    )

    /** ULClipboard — every field is a callback pointer */
    val CLIPBOARD: StructLayout = callbackTable(
        "ULClipboard",
        "clear",
        "read_plain_text",
        "write_plain_text",
    )

    /** ULSurfaceDefinition — every field is a callback pointer */
    val SURFACE_DEFINITION: StructLayout = callbackTable(
        "ULSurfaceDefinition",
        "create",
        "destroy",
        "get_width",
        "get_height",
        "get_row_bytes",
        "get_size",
        "lock_pixels",
        "unlock_pixels",
        "resize",
    )

    /** JSStaticValue { const char* name; accessor getProperty; accessor setProperty; uint32_t attributes; } */
    val JS_STATIC_VALUE: StructLayout = MemoryLayout
        .structLayout(
            ptr("name"),
            ptr("getProperty"),
            ptr("setProperty"),
            i32("attributes"),
            pad(4),
        )
        .withName("JSStaticValue")

    /** JSStaticFunction { const char* name; function callAsFunction; uint32_t attributes; } */
    val JS_STATIC_FUNCTION: StructLayout = MemoryLayout
        .structLayout(
            ptr("name"),
            ptr("callAsFunction"),
            i32("attributes"),
            pad(4),
        )
        .withName("JSStaticFunction")

    /** JSClassDefinition — every callback field is a function pointer */
    val JS_CLASS_DEFINITION: StructLayout = MemoryLayout
        .structLayout(
            i32("version"),
            i32("attributes"),
            ptr("className"),
            ptr("parentClass"),
            ptr("staticValues"),
            ptr("staticFunctions"),
            ptr("initialize"),
            ptr("finalize"),
            ptr("hasProperty"),
            ptr("getProperty"),
            ptr("setProperty"),
            ptr("deleteProperty"),
            ptr("getPropertyNames"),
            ptr("callAsFunction"),
            ptr("callAsConstructor"),
            ptr("hasInstance"),
            ptr("convertToType"),
        )
        .withName("JSClassDefinition")

    /** Returns the byte offset of the named field path inside [layout]. */
    fun offset(layout: StructLayout, vararg path: String): Long =
        layout.byteOffset(*path.map { MemoryLayout.PathElement.groupElement(it) }.toTypedArray())
}
