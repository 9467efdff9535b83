/*
 * Connects a surface factory to the native renderer's surface callbacks, so each native surface is
 * backed by a Kotlin UserSurface. install builds the nine upcall stubs once and writes them into a
 * native table, while register alone swaps the factory later create calls use. create stores each
 * new surface in the handle table and returns its token, and the other callbacks use that token to
 * find the surface again. Every callback catches all throwables and returns a neutral value such
 * as NULL, 0 or nothing, because an exception escaping an upcall would terminate the JVM.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlPlatform
import gg.quavitia.ultralight.platform.SurfaceFactory
import gg.quavitia.ultralight.platform.UserSurface
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles

/**
 * Bridges a [SurfaceFactory] onto Ultralight's nine-callback surface definition, keeping live
 * [UserSurface]s in a handle table and handing their tokens back through `userData`.
 */
internal object SurfaceCallbacks {
    /**
     * Every live surface the native side has been handed, keyed by its `userData` token and
     * removed on `destroy`.
     */
    val surfaces = HandleTable<UserSurface>()

    /**
     * The factory `create` builds surfaces with. The native surface definition is process-global,
     * so this is a single field.
     */
    @Volatile
    private var factory: SurfaceFactory? = null

    /** Registers [factory] and installs the native surface definition. */
    fun install(factory: SurfaceFactory) {
        // The native library has to be loaded before the stubs are linked and before
        // ulPlatformSetSurfaceDefinition is called.
        Ultralight.ensureLoaded()
        register(factory)
        // Only the definition struct lives in this scratch arena and is freed when the block ends;
        // the stubs it points to stay alive in the global arena.
        Arena.ofConfined().use { scratch ->
            val table = scratch.allocate(Layouts.SURFACE_DEFINITION)
            // The order of the pointers has to match the order of the fields in
            // Layouts.SURFACE_DEFINITION, or the native side would call the wrong callback with
            // the wrong signature.
            table.setPointers(*callbackTable.toTypedArray())
            UlPlatform.ulPlatformSetSurfaceDefinition(table)
        }
    }

    /** Sets the factory later `create` callbacks use. */
    fun register(factory: SurfaceFactory) {
        this.factory = factory
    }

    /**
     * This lookup carries this object's access rights, and Upcalls.stub uses it to resolve the
     * callbacks by name.
     */
    private val lookup: MethodHandles.Lookup = MethodHandles.lookup()

    /** Creates an upcall stub for the static method [name] on this object. */
    private fun stub(name: String, descriptor: FunctionDescriptor) = Upcalls.stub(lookup, SurfaceCallbacks::class.java, name, descriptor)

    /**
     * The nine upcall stubs, in [Layouts.SURFACE_DEFINITION] field order. Built lazily, and reused.
     */
    val callbackTable: List<MemorySegment> by lazy {
        // The lazy property builds the stubs on the first install, so later installs reuse the
        // same nine segments.
        buildList {
            add(stub("create", FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT)))
            add(stub("destroy", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)))
            add(stub("getWidth", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)))
            add(stub("getHeight", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)))
            add(stub("getRowBytes", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)))
            add(stub("getSize", FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)))
            add(stub("lockPixels", FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)))
            add(stub("unlockPixels", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)))
            add(stub("resize", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT)))
        }
    }

    /**
     * Builds a surface at the requested size and hands its token back as the `userData` every
     * later callback receives, or returns NULL when nothing has been [register]-ed or the factory
     * made no surface.
     */
    @JvmStatic
    fun create(width: Int, height: Int): MemorySegment =
        try {
            // With no factory registered, or when the factory returns null, the result is NULL;
            // otherwise the surface's new id is turned into the segment token that native code
            // passes back as userData.
            factory?.create(width, height)?.let { surfaces.token(surfaces.register(it)) } ?: MemorySegment.NULL
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun destroy(userData: MemorySegment) {
        try {
            // The surface is taken out of the table before it is closed, so a repeated destroy of
            // the same token finds nothing and does nothing.
            surfaces.remove(userData.address())?.close()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun getWidth(userData: MemorySegment): Int =
        try {
            // An unknown or already destroyed token reports 0 instead of failing.
            surfaces[userData]?.width ?: 0
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            0
        }

    @JvmStatic
    fun getHeight(userData: MemorySegment): Int =
        try {
            surfaces[userData]?.height ?: 0
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            0
        }

    @JvmStatic
    fun getRowBytes(userData: MemorySegment): Int =
        try {
            surfaces[userData]?.rowBytes ?: 0
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            0
        }

    @JvmStatic
    fun getSize(userData: MemorySegment): Long =
        try {
            surfaces[userData]?.size ?: 0L
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            0L
        }

    @JvmStatic
    fun lockPixels(userData: MemorySegment): MemorySegment =
        try {
            // If the token is unknown, native code gets NULL instead of a pixel buffer.
            surfaces[userData]?.lockPixels() ?: MemorySegment.NULL
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    @JvmStatic
    fun unlockPixels(userData: MemorySegment) {
        try {
            surfaces[userData]?.unlockPixels()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun resize(
        userData: MemorySegment,
        width: Int,
        height: Int,
    ) {
        try {
            // A resize sent for an unknown token is ignored.
            surfaces[userData]?.resize(width, height)
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }
}
