/*
 * Binds the six native platform setters. Each one takes its callback table by value, so the native
 * side copies the function pointers during the call and the caller may free the table right after.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.StructLayout

internal object UlPlatform {
    /**
     * The parameter layout is the struct itself rather than ADDRESS, so the linker passes the
     * segment's bytes by value; the segment must hold a full table of that layout.
     */
    private fun setter(name: String, table: StructLayout) =
        Native.downcall(name, FunctionDescriptor.ofVoid(table))

    private val h_ulPlatformSetLogger = setter("ulPlatformSetLogger", Layouts.LOGGER)

    private val h_ulPlatformSetFileSystem = setter("ulPlatformSetFileSystem", Layouts.FILE_SYSTEM)

    private val h_ulPlatformSetFontLoader = setter("ulPlatformSetFontLoader", Layouts.FONT_LOADER)

    private val h_ulPlatformSetClipboard = setter("ulPlatformSetClipboard", Layouts.CLIPBOARD)

    private val h_ulPlatformSetSurfaceDefinition =
        setter("ulPlatformSetSurfaceDefinition", Layouts.SURFACE_DEFINITION)

    private val h_ulPlatformSetGPUDriver = setter("ulPlatformSetGPUDriver", Layouts.GPU_DRIVER)

    /**
     * The table must follow Layouts.LOGGER; each setter expects the exact layout it was bound
     * with, since the segment is read as that struct.
     */
    fun ulPlatformSetLogger(table: MemorySegment) {
        h_ulPlatformSetLogger.invokeExact(table)
    }

    fun ulPlatformSetFileSystem(table: MemorySegment) {
        h_ulPlatformSetFileSystem.invokeExact(table)
    }

    fun ulPlatformSetFontLoader(table: MemorySegment) {
        h_ulPlatformSetFontLoader.invokeExact(table)
    }

    fun ulPlatformSetClipboard(table: MemorySegment) {
        h_ulPlatformSetClipboard.invokeExact(table)
    }

    fun ulPlatformSetSurfaceDefinition(table: MemorySegment) {
        h_ulPlatformSetSurfaceDefinition.invokeExact(table)
    }

    /**
     * Freeing the table after the call is fine, but the upcall stubs its function pointers name
     * must stay alive while the native side can still call them.
     */
    fun ulPlatformSetGPUDriver(table: MemorySegment) {
        h_ulPlatformSetGPUDriver.invokeExact(table)
    }
}
