/*
 * Views an existing surface's handle as a bitmap surface and hands out its bitmap.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.raw.UlSurface

/**
 * A surface backed by a CPU-readable bitmap. It shares the wrapped surface's handle and exposes
 * the bitmap without an owning wrapper.
 */
public class BitmapSurface(surface: Surface) : Surface(surface.nativeHandle) {

    /**
     * Each access builds a new wrapper marked as not owned.
     */
    public val bitmap: Bitmap
        get() = Bitmap(UlSurface.ulBitmapSurfaceGetBitmap(ptr), owned = false)
}
