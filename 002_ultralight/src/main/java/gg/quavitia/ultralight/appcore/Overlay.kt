/*
 * Wraps a native overlay inside a Window, created either with a new view of a given size or around
 * an existing View. Position, size, visibility and focus are read from and written to native code
 * directly with nothing cached, so the getters reflect moveTo, resize, hide and focus at once. The
 * only Kotlin state is the View wrapper, built on first use, which is closed before the overlay
 * itself is destroyed.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.NativeResource
import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.View
import gg.quavitia.ultralight.internal.raw.AppCore as RawAppCore
import java.lang.foreign.MemorySegment

class Overlay private constructor(
    handle: MemorySegment
) : NativeResource(handle, true) {

    companion object {
        /**
         * Creates a new overlay sized [width] by [height] pixels at the top-left
         * position [x], [y].
         */
        fun create(
            window: Window,
            width: Int,
            height: Int,
            x: Int = 0,
            y: Int = 0
        ): Overlay {
            Ultralight.ensureLoaded()

            return Overlay(
                RawAppCore.ulCreateOverlay(
                    window.ptr,
                    width,
                    height,
                    x,
                    y
                )
            )
        }

        /**
         * Creates a new overlay wrapping an existing [View] instance at the position [x], [y].
         */
        fun create(
            window: Window,
            view: View,
            x: Int = 0,
            y: Int = 0
        ): Overlay {
            Ultralight.ensureLoaded()

            return Overlay(
                RawAppCore.ulCreateOverlayWithView(
                    window.ptr,
                    view.ptr,
                    x,
                    y
                )
            )
        }
    }

    /**
     * Null until view is first read; after that, every read returns the same wrapper.
     */
    private var viewWrapper: View? = null

    val view: View
        get() {
            if (viewWrapper != null) {
                return viewWrapper!!
            }

            // Built with false, unlike the overlay itself, which passes true to NativeResource.
            viewWrapper = View(RawAppCore.ulOverlayGetView(ptr), false)

            return viewWrapper!!
        }

    val width: Int
        get() = RawAppCore.ulOverlayGetWidth(ptr)

    val height: Int
        get() = RawAppCore.ulOverlayGetHeight(ptr)

    val x: Int
        get() = RawAppCore.ulOverlayGetX(ptr)

    val y: Int
        get() = RawAppCore.ulOverlayGetY(ptr)

    fun moveTo(x: Int, y: Int) {
        RawAppCore.ulOverlayMoveTo(ptr, x, y)
    }

    fun resize(width: Int, height: Int) {
        RawAppCore.ulOverlayResize(ptr, width, height)
    }

    val isHidden: Boolean
        get() = RawAppCore.ulOverlayIsHidden(ptr)

    fun hide() {
        RawAppCore.ulOverlayHide(ptr)
    }

    fun show() {
        RawAppCore.ulOverlayShow(ptr)
    }

    val hasFocus: Boolean
        get() = RawAppCore.ulOverlayHasFocus(ptr)

    fun focus() {
        RawAppCore.ulOverlayFocus(ptr)
    }

    fun unfocus() {
        RawAppCore.ulOverlayUnfocus(ptr)
    }

    /**
     * Closes the cached View wrapper first, if one was ever created, so the wrapper is closed
     * before ulDestroyOverlay runs on the overlay it came from.
     */
    override fun beforeDestroy() {
        viewWrapper?.close()
    }

    override fun destroy(handle: MemorySegment) {
        RawAppCore.ulDestroyOverlay(handle)
    }
}
