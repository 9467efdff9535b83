/*
 * Exposes the JavaScriptCore typed-array and ArrayBuffer C functions to Kotlin through the foreign
 * function API. Each private handle is built from a function name and a descriptor that mirrors
 * the C signature in the comment above it: pointers map to ADDRESS, the array-type enum to
 * JAVA_INT and size_t to JAVA_LONG. All handles are created together when the object is first
 * accessed. The public functions pass their arguments unchanged to invokeExact. Each one ends with
 * the exception out-pointer, which goes straight to the native call.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * The suppression only silences the IDE spell checker on the C-style function names and has no
 * effect at runtime.
 */
@Suppress("SpellCheckingInspection")
internal object JsTypedArray {

    // JSObjectRef JSObjectMakeTypedArray(JSContextRef, JSTypedArrayType, size_t, JSValueRef*)
    private val h_JSObjectMakeTypedArray: MethodHandle = Native.downcall(
        "JSObjectMakeTypedArray",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
        ),
    )

    // JSObjectRef JSObjectMakeTypedArrayWithBytesNoCopy(JSContextRef, JSTypedArrayType, void*, size_t, JSTypedArrayBytesDeallocator, void*, JSValueRef*)
    private val h_JSObjectMakeTypedArrayWithBytesNoCopy: MethodHandle = Native.downcall(
        "JSObjectMakeTypedArrayWithBytesNoCopy",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // JSObjectRef JSObjectMakeTypedArrayWithArrayBuffer(JSContextRef, JSTypedArrayType, JSObjectRef, JSValueRef*)
    private val h_JSObjectMakeTypedArrayWithArrayBuffer: MethodHandle = Native.downcall(
        "JSObjectMakeTypedArrayWithArrayBuffer",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // JSObjectRef JSObjectMakeTypedArrayWithArrayBufferAndOffset(JSContextRef, JSTypedArrayType, JSObjectRef, size_t byteOffset, size_t length, JSValueRef*)
    private val h_JSObjectMakeTypedArrayWithArrayBufferAndOffset: MethodHandle = Native.downcall(
        "JSObjectMakeTypedArrayWithArrayBufferAndOffset",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
        ),
    )

    // void* JSObjectGetTypedArrayBytesPtr(JSContextRef, JSObjectRef, JSValueRef*)
    private val h_JSObjectGetTypedArrayBytesPtr: MethodHandle = Native.downcall(
        "JSObjectGetTypedArrayBytesPtr",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // size_t JSObjectGetTypedArrayLength(JSContextRef, JSObjectRef, JSValueRef*)
    private val h_JSObjectGetTypedArrayLength: MethodHandle = Native.downcall(
        "JSObjectGetTypedArrayLength",
        FunctionDescriptor.of(
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // size_t JSObjectGetTypedArrayByteLength(JSContextRef, JSObjectRef, JSValueRef*)
    private val h_JSObjectGetTypedArrayByteLength: MethodHandle = Native.downcall(
        "JSObjectGetTypedArrayByteLength",
        FunctionDescriptor.of(
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // size_t JSObjectGetTypedArrayByteOffset(JSContextRef, JSObjectRef, JSValueRef*)
    private val h_JSObjectGetTypedArrayByteOffset: MethodHandle = Native.downcall(
        "JSObjectGetTypedArrayByteOffset",
        FunctionDescriptor.of(
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // JSObjectRef JSObjectGetTypedArrayBuffer(JSContextRef, JSObjectRef, JSValueRef*)
    private val h_JSObjectGetTypedArrayBuffer: MethodHandle = Native.downcall(
        "JSObjectGetTypedArrayBuffer",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // JSObjectRef JSObjectMakeArrayBufferWithBytesNoCopy(JSContextRef, void*, size_t, JSTypedArrayBytesDeallocator, void*, JSValueRef*)
    private val h_JSObjectMakeArrayBufferWithBytesNoCopy: MethodHandle = Native.downcall(
        "JSObjectMakeArrayBufferWithBytesNoCopy",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // void* JSObjectGetArrayBufferBytesPtr(JSContextRef, JSObjectRef, JSValueRef*)
    private val h_JSObjectGetArrayBufferBytesPtr: MethodHandle = Native.downcall(
        "JSObjectGetArrayBufferBytesPtr",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // size_t JSObjectGetArrayBufferByteLength(JSContextRef, JSObjectRef, JSValueRef*)
    private val h_JSObjectGetArrayBufferByteLength: MethodHandle = Native.downcall(
        "JSObjectGetArrayBufferByteLength",
        FunctionDescriptor.of(
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * Creates a typed array of length elements, not bytes, so a Float32 array of length 4 occupies
     * 16 bytes. The cast to MemorySegment gives invokeExact its return type, and it must match the
     * ADDRESS result in the descriptor. In the same way, arrayType must stay Int and length must
     * stay Long, or the call throws WrongMethodTypeException.
     */
    fun JSObjectMakeTypedArray(
        ctx: MemorySegment,
        arrayType: Int,
        length: Long,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectMakeTypedArray.invokeExact(ctx, arrayType, length, exception) as MemorySegment

    /**
     * Unlike JSObjectMakeTypedArray, this takes a size in bytes. JavaScriptCore uses the memory
     * behind bytes in place instead of copying it, so that memory must stay valid until
     * bytesDeallocator is called with deallocatorContext. bytesDeallocator is passed as a raw
     * function address, so a Kotlin callback has to become an upcall stub first.
     */
    fun JSObjectMakeTypedArrayWithBytesNoCopy(
        ctx: MemorySegment,
        arrayType: Int,
        bytes: MemorySegment,
        byteLength: Long,
        bytesDeallocator: MemorySegment,
        deallocatorContext: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectMakeTypedArrayWithBytesNoCopy.invokeExact(
            ctx,
            arrayType,
            bytes,
            byteLength,
            bytesDeallocator,
            deallocatorContext,
            exception,
        ) as MemorySegment

    /**
     * Builds a view over an existing ArrayBuffer object and shares its memory, so writes through
     * either one are seen by both.
     */
    fun JSObjectMakeTypedArrayWithArrayBuffer(
        ctx: MemorySegment,
        arrayType: Int,
        buffer: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectMakeTypedArrayWithArrayBuffer.invokeExact(
            ctx,
            arrayType,
            buffer,
            exception,
        ) as MemorySegment

    /**
     * byteOffset counts bytes into buffer, while length counts elements. For example, a Uint16
     * view with byteOffset 4 and length 3 covers bytes 4 through 9 of the buffer, because 4 + 3 ×
     * 2 = 10.
     */
    fun JSObjectMakeTypedArrayWithArrayBufferAndOffset(
        ctx: MemorySegment,
        arrayType: Int,
        buffer: MemorySegment,
        byteOffset: Long,
        length: Long,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectMakeTypedArrayWithArrayBufferAndOffset.invokeExact(
            ctx,
            arrayType,
            buffer,
            byteOffset,
            length,
            exception,
        ) as MemorySegment

    /**
     * The result comes from an ADDRESS downcall with no target layout, so the segment has size
     * zero. Reinterpret it with the size from JSObjectGetTypedArrayByteLength before reading or
     * writing through it.
     */
    fun JSObjectGetTypedArrayBytesPtr(
        ctx: MemorySegment,
        object_: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectGetTypedArrayBytesPtr.invokeExact(ctx, object_, exception) as MemorySegment

    /**
     * Returns the element count as a Long mapped from size_t. An Int32 array of 5 elements reports
     * 5 here and 20 from JSObjectGetTypedArrayByteLength.
     */
    fun JSObjectGetTypedArrayLength(
        ctx: MemorySegment,
        object_: MemorySegment,
        exception: MemorySegment,
    ): Long =
        h_JSObjectGetTypedArrayLength.invokeExact(ctx, object_, exception) as Long

    /**
     * Gives the byte size of the view alone, which can be smaller than the byte length of the
     * ArrayBuffer behind it.
     */
    fun JSObjectGetTypedArrayByteLength(
        ctx: MemorySegment,
        object_: MemorySegment,
        exception: MemorySegment,
    ): Long =
        h_JSObjectGetTypedArrayByteLength.invokeExact(ctx, object_, exception) as Long

    /**
     * Gives the position of the view's first byte inside its ArrayBuffer. The Uint16 view from the
     * byteOffset example reports 4 here.
     */
    fun JSObjectGetTypedArrayByteOffset(
        ctx: MemorySegment,
        object_: MemorySegment,
        exception: MemorySegment,
    ): Long =
        h_JSObjectGetTypedArrayByteOffset.invokeExact(ctx, object_, exception) as Long

    /**
     * Returns the ArrayBuffer object behind the view. Adding JSObjectGetTypedArrayByteOffset to
     * the address from JSObjectGetArrayBufferBytesPtr for that buffer gives the address of the
     * view's first element.
     */
    fun JSObjectGetTypedArrayBuffer(
        ctx: MemorySegment,
        object_: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectGetTypedArrayBuffer.invokeExact(ctx, object_, exception) as MemorySegment

    /**
     * Follows the same ownership rule as the typed-array variant: the memory is used in place, not
     * copied, and must stay valid until the deallocator runs. The result is a plain ArrayBuffer
     * rather than a typed view, so it can be handed to JSObjectMakeTypedArrayWithArrayBuffer.
     */
    fun JSObjectMakeArrayBufferWithBytesNoCopy(
        ctx: MemorySegment,
        bytes: MemorySegment,
        byteLength: Long,
        bytesDeallocator: MemorySegment,
        deallocatorContext: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectMakeArrayBufferWithBytesNoCopy.invokeExact(
            ctx,
            bytes,
            byteLength,
            bytesDeallocator,
            deallocatorContext,
            exception,
        ) as MemorySegment

    /**
     * Like the typed-array pointer, this segment has size zero and must be reinterpreted with
     * JSObjectGetArrayBufferByteLength before use. It points at the start of the buffer and
     * ignores any view offset.
     */
    fun JSObjectGetArrayBufferBytesPtr(
        ctx: MemorySegment,
        object_: MemorySegment,
        exception: MemorySegment,
    ): MemorySegment =
        h_JSObjectGetArrayBufferBytesPtr.invokeExact(ctx, object_, exception) as MemorySegment

    /**
     * Gives the size of the whole buffer in bytes, which does not depend on any typed-array views
     * created over it.
     */
    fun JSObjectGetArrayBufferByteLength(
        ctx: MemorySegment,
        object_: MemorySegment,
        exception: MemorySegment,
    ): Long =
        h_JSObjectGetArrayBufferByteLength.invokeExact(ctx, object_, exception) as Long
}
