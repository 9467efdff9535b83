/*
 * Connects a user GpuDriver to the native GPU driver table through fourteen upcall stubs.
 * callbackTable builds the stubs once, and install loads the library, records the driver, and
 * writes the stub addresses into a GPU_DRIVER struct that it passes to ulPlatformSetGPUDriver.
 * Each native callback then reads the shared driver field, wraps its raw segments in Bitmap,
 * RenderBuffer, VertexBuffer, IndexBuffer or CommandList, and forwards the call. If no driver is
 * set, calls do nothing and id requests return 0.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.Bitmap
import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.gpu.CommandList
import gg.quavitia.ultralight.gpu.GpuDriver
import gg.quavitia.ultralight.gpu.IndexBuffer
import gg.quavitia.ultralight.gpu.RenderBuffer
import gg.quavitia.ultralight.gpu.VertexBuffer
import gg.quavitia.ultralight.internal.raw.UlPlatform
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles

/**
 * Bridges the user's [GpuDriver] to Ultralight's C GPU driver vtable. Installing a driver lazily
 * builds fourteen upcall stubs (see [Upcalls]) and points the `ULGPUDriver` at them; each stub
 * marshals its arguments into the typed [gg.quavitia.ultralight.gpu] call of the registered driver.
 *
 * Each callback is wrapped in `try`/`catch` and reports failure via [Ultralight.reportUncaught] so an exception from the
 * user's driver never propagates into native code.
 */
object GpuDriverCallbacks {

    @Volatile
    private var driver: GpuDriver? = null

    /**
     * The lookup is taken in this object's own context and handed to Upcalls.stub along with the
     * class.
     */
    private val lookup: MethodHandles.Lookup = MethodHandles.lookup()

    private fun stub(name: String, descriptor: FunctionDescriptor): MemorySegment =
        Upcalls.stub(lookup, GpuDriverCallbacks::class.java, name, descriptor)

    /**
     * The fourteen `ULGPUDriver` callback stubs, in the field order of the C struct (see
     * [Layouts.GPU_DRIVER]). Built once, on first use.
     */
    val callbackTable: List<MemorySegment> by lazy {
        // List position decides which struct field a stub lands in, so swapping two entries would
        // make native code call the wrong method with mismatched arguments.
        listOf(
            stub("beginSynchronize", FunctionDescriptor.ofVoid()),
            stub("endSynchronize", FunctionDescriptor.ofVoid()),
            stub("nextTextureId", FunctionDescriptor.of(ValueLayout.JAVA_INT)),
            stub("createTexture", FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)),
            stub("updateTexture", FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)),
            stub("destroyTexture", FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT)),
            stub("nextRenderBufferId", FunctionDescriptor.of(ValueLayout.JAVA_INT)),
            stub("createRenderBuffer", FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, Layouts.RENDER_BUFFER)),
            stub("destroyRenderBuffer", FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT)),
            stub("nextGeometryId", FunctionDescriptor.of(ValueLayout.JAVA_INT)),
            stub(
                "createGeometry",
                FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, Layouts.VERTEX_BUFFER, Layouts.INDEX_BUFFER),
            ),
            stub(
                "updateGeometry",
                FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, Layouts.VERTEX_BUFFER, Layouts.INDEX_BUFFER),
            ),
            stub("destroyGeometry", FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT)),
            stub("updateCommandList", FunctionDescriptor.ofVoid(Layouts.COMMAND_LIST)),
        )
    }

    /** Registers [driver] as the current target without touching the native vtable. */
    fun register(driver: GpuDriver) {
        // The native table points at the fixed stubs, not at a driver, so calling this after
        // install redirects every later callback to the new driver.
        this.driver = driver
    }

    /**
     * Installs [driver] as the process-wide GPU driver.
     */
    fun install(driver: GpuDriver) {
        // The library must be loaded before the stub table is built or the native setter is
        // called.
        Ultralight.ensureLoaded()
        // The driver is stored before the table is handed over, so the first callback already
        // finds it.
        register(driver)
        // The confined arena closes when this block returns, which frees the struct memory
        // allocated below.
        Arena.ofConfined().use { arena ->
            val table = arena.allocate(Layouts.GPU_DRIVER)
            // The list is spread into the vararg parameter in its fixed field order.
            table.setPointers(*callbackTable.toTypedArray())
            UlPlatform.ulPlatformSetGPUDriver(table)
        }
    }

    // ---- Upcall stubs: one per ULGPUDriver callback, forwarding to the user driver. None throws. ---

    @JvmStatic
    fun beginSynchronize() {
        // Every stub follows this pattern: a null driver skips the call, and any Throwable is
        // reported instead of unwinding into native code.
        try {
            driver?.beginSynchronize()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun endSynchronize() {
        try {
            driver?.endSynchronize()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun nextTextureId(): Int =
        try {
            // With no driver registered, native code receives 0 as the id.
            driver?.nextTextureId() ?: 0
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            // After a failure, native code still receives an id, and that id is 0.
            0
        }

    @JvmStatic
    fun createTexture(textureId: Int, bitmap: MemorySegment) {
        try {
            // The native bitmap pointer is wrapped in a Bitmap for the duration of the driver
            // call.
            driver?.createTexture(textureId, Bitmap(bitmap, false))
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun updateTexture(textureId: Int, bitmap: MemorySegment) {
        try {
            driver?.updateTexture(textureId, Bitmap(bitmap, false))
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun destroyTexture(textureId: Int) {
        try {
            driver?.destroyTexture(textureId)
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun nextRenderBufferId(): Int =
        try {
            driver?.nextRenderBufferId() ?: 0
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            0
        }

    @JvmStatic
    fun createRenderBuffer(renderBufferId: Int, buffer: MemorySegment) {
        try {
            // The render buffer struct is decoded through RenderBuffer.read before it reaches the
            // driver.
            driver?.createRenderBuffer(renderBufferId, RenderBuffer.read(buffer))
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun destroyRenderBuffer(renderBufferId: Int) {
        try {
            driver?.destroyRenderBuffer(renderBufferId)
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun nextGeometryId(): Int =
        try {
            driver?.nextGeometryId() ?: 0
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            0
        }

    @JvmStatic
    fun createGeometry(geometryId: Int, vertices: MemorySegment, indices: MemorySegment) {
        try {
            // The vertex and index segments are each wrapped in their typed view, and both are
            // passed in one call.
            driver?.createGeometry(geometryId, VertexBuffer(vertices), IndexBuffer(indices))
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun updateGeometry(geometryId: Int, vertices: MemorySegment, indices: MemorySegment) {
        try {
            // This is the same wrapping as in createGeometry, but for an existing geometry id.
            driver?.updateGeometry(geometryId, VertexBuffer(vertices), IndexBuffer(indices))
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun destroyGeometry(geometryId: Int) {
        try {
            driver?.destroyGeometry(geometryId)
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun updateCommandList(list: MemorySegment) {
        try {
            // The raw command list segment is wrapped so the driver can read its commands.
            driver?.updateCommandList(CommandList(list))
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }
}
