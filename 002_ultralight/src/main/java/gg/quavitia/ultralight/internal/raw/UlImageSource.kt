/*
 * Binds native calls that build, invalidate and destroy image sources and that register or
 * unregister them with a provider under an id. An image source is built either from a texture
 * description or from a bitmap pointer; the returned pointer is then passed to invalidate, added
 * to the provider and finally destroyed. All handles are resolved once, when the object
 * initialises.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

internal object UlImageSource {
    /**
     * Three ints, then a RECT struct by value, then a pointer; the Kotlin wrapper below must pass
     * its arguments in exactly this order.
     */
    private val h_ulCreateImageSourceFromTexture: MethodHandle = Native.downcall(
        "ulCreateImageSourceFromTexture",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            Layouts.RECT,
            ValueLayout.ADDRESS
        )
    )

    private val h_ulCreateImageSourceFromBitmap: MethodHandle = Native.downcall(
        "ulCreateImageSourceFromBitmap",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
    )

    private val h_ulDestroyImageSource: MethodHandle = Native.downcall(
        "ulDestroyImageSource",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
    )

    private val h_ulImageSourceInvalidate: MethodHandle = Native.downcall(
        "ulImageSourceInvalidate",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
    )

    private val h_ulImageSourceProviderAddImageSource: MethodHandle = Native.downcall(
        "ulImageSourceProviderAddImageSource",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
    )

    private val h_ulImageSourceProviderRemoveImageSource: MethodHandle = Native.downcall(
        "ulImageSourceProviderRemoveImageSource",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
    )

    /**
     * textureUv must be a segment laid out as Layouts.RECT because it is copied by value; bitmap
     * is passed as a raw pointer alongside the texture fields.
     */
    fun ulCreateImageSourceFromTexture(
        width: Int,
        height: Int,
        textureId: Int,
        textureUv: MemorySegment,
        bitmap: MemorySegment
    ): MemorySegment = h_ulCreateImageSourceFromTexture.invokeExact(
        width, height, textureId, textureUv, bitmap
    ) as MemorySegment

    fun ulCreateImageSourceFromBitmap(bitmap: MemorySegment): MemorySegment =
        h_ulCreateImageSourceFromBitmap.invokeExact(bitmap) as MemorySegment

    fun ulDestroyImageSource(imageSource: MemorySegment) {
        h_ulDestroyImageSource.invokeExact(imageSource)
    }

    fun ulImageSourceInvalidate(imageSource: MemorySegment) {
        h_ulImageSourceInvalidate.invokeExact(imageSource)
    }

    fun ulImageSourceProviderAddImageSource(id: MemorySegment, imageSource: MemorySegment) {
        h_ulImageSourceProviderAddImageSource.invokeExact(id, imageSource)
    }

    /**
     * Removal takes only the id, unlike adding, so the id alone selects the entry to drop.
     */
    fun ulImageSourceProviderRemoveImageSource(id: MemorySegment) {
        h_ulImageSourceProviderRemoveImageSource.invokeExact(id)
    }
}
