/*
 * Exposes Ultralight surface operations as Kotlin functions, each forwarding to one downcall
 * handle built from a symbol and a descriptor. A surface arrives as a raw pointer segment. Callers
 * query its dimensions, lock its pixels to get their address and then unlock, resize it, and read,
 * set or clear the dirty rectangle held on the native side. Rectangles use Layouts.INT_RECT and
 * cross the boundary by value rather than by pointer.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.SegmentAllocator
import java.lang.foreign.ValueLayout

/**
 * The handles are created when the object is first accessed, so the first wrapper call sets up all
 * twelve.
 */
internal object UlSurface {
  private val h_ulSurfaceGetWidth = Native.downcall(
    "ulSurfaceGetWidth",
    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
  )

  private val h_ulSurfaceGetHeight = Native.downcall(
    "ulSurfaceGetHeight",
    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
  )

  private val h_ulSurfaceGetRowBytes = Native.downcall(
    "ulSurfaceGetRowBytes",
    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
  )

  /**
   * Size is declared as JAVA_LONG, while width, height and row bytes are JAVA_INT, so the wrappers
   * return a Long here and an Int for the others.
   */
  private val h_ulSurfaceGetSize = Native.downcall(
    "ulSurfaceGetSize",
    FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS),
  )

  private val h_ulSurfaceLockPixels = Native.downcall(
    "ulSurfaceLockPixels",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  private val h_ulSurfaceUnlockPixels = Native.downcall(
    "ulSurfaceUnlockPixels",
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
  )

  private val h_ulSurfaceResize = Native.downcall(
    "ulSurfaceResize",
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
  )

  /**
   * Because INT_RECT is a struct argument passed by value, FFM copies that layout's bytes from the
   * bounds segment during the call, so the segment must be at least that large.
   */
  private val h_ulSurfaceSetDirtyBounds = Native.downcall(
    "ulSurfaceSetDirtyBounds",
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, Layouts.INT_RECT),
  )

  /**
   * Returning a struct by value gives this handle a leading SegmentAllocator parameter ahead of
   * the surface pointer.
   */
  private val h_ulSurfaceGetDirtyBounds = Native.downcall(
    "ulSurfaceGetDirtyBounds",
    FunctionDescriptor.of(Layouts.INT_RECT, ValueLayout.ADDRESS),
  )

  private val h_ulSurfaceClearDirtyBounds = Native.downcall(
    "ulSurfaceClearDirtyBounds",
    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
  )

  private val h_ulSurfaceGetUserData = Native.downcall(
    "ulSurfaceGetUserData",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  private val h_ulBitmapSurfaceGetBitmap = Native.downcall(
    "ulBitmapSurfaceGetBitmap",
    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
  )

  fun ulSurfaceGetWidth(surface: MemorySegment): Int = h_ulSurfaceGetWidth.invokeExact(surface) as Int

  fun ulSurfaceGetHeight(surface: MemorySegment): Int = h_ulSurfaceGetHeight.invokeExact(surface) as Int

  fun ulSurfaceGetRowBytes(surface: MemorySegment): Int = h_ulSurfaceGetRowBytes.invokeExact(surface) as Int

  fun ulSurfaceGetSize(surface: MemorySegment): Long = h_ulSurfaceGetSize.invokeExact(surface) as Long

  /**
   * The returned pixel address is a zero-length segment, so it must be reinterpreted, for example
   * to ulSurfaceGetSize bytes, before it is read. ulSurfaceUnlockPixels is then called with the
   * same surface.
   */
  fun ulSurfaceLockPixels(surface: MemorySegment): MemorySegment = h_ulSurfaceLockPixels.invokeExact(surface) as MemorySegment

  fun ulSurfaceUnlockPixels(surface: MemorySegment) { h_ulSurfaceUnlockPixels.invokeExact(surface) }

  /**
   * Width and height must be Ints to match JAVA_INT exactly under invokeExact.
   */
  fun ulSurfaceResize(surface: MemorySegment, width: Int, height: Int) { h_ulSurfaceResize.invokeExact(surface, width, height) }

  fun ulSurfaceSetDirtyBounds(surface: MemorySegment, bounds: MemorySegment) { h_ulSurfaceSetDirtyBounds.invokeExact(surface, bounds) }

  // The rect is returned by value, so the allocator supplies the memory it is copied into.
  fun ulSurfaceGetDirtyBounds(
    allocator: SegmentAllocator,
    surface: MemorySegment,
  ): MemorySegment = h_ulSurfaceGetDirtyBounds.invokeExact(allocator, surface) as MemorySegment

  fun ulSurfaceClearDirtyBounds(surface: MemorySegment) { h_ulSurfaceClearDirtyBounds.invokeExact(surface) }

  fun ulSurfaceGetUserData(surface: MemorySegment): MemorySegment = h_ulSurfaceGetUserData.invokeExact(surface) as MemorySegment

  /**
   * The bitmap pointer from the native call is returned as a raw segment without any change.
   */
  fun ulBitmapSurfaceGetBitmap(surface: MemorySegment): MemorySegment = h_ulBitmapSurfaceGetBitmap.invokeExact(surface) as MemorySegment
}
