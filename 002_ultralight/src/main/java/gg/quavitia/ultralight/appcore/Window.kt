/*
 * Window wraps a native AppCore window handle and forwards every query and command to an AppCore
 * function taking that handle. During construction each instance registers itself in
 * AppCoreCallbacks.windows. The token derived from that registration id is passed to the native
 * close and resize callbacks. Those callbacks are installed lazily, once each, the first time
 * onClose or onResize is assigned. On teardown beforeDestroy drops the registration, then destroy
 * frees the native window. A flag set is OR-ed into a bitmask when the window is created.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.Cursor
import gg.quavitia.ultralight.NativeResource
import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.AppCoreCallbacks
import gg.quavitia.ultralight.internal.raw.AppCore
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/**
 * An application window backed by a native UL window.
 */
class Window private constructor(handle: MemorySegment) : NativeResource(handle, true) {
    companion object {
        /** Create a new window. */
        fun create(
            monitor: Monitor,
            width: Int,
            height: Int,
            fullscreen: Boolean = false,
            flags: Set<WindowFlag> =
                setOf(WindowFlag.TITLED, WindowFlag.RESIZABLE, WindowFlag.MAXIMIZABLE),
        ): Window {
            // The native library must be loaded before ulCreateWindow is called.
            Ultralight.ensureLoaded()
            return Window(
                AppCore.ulCreateWindow(monitor.ptr, width, height, fullscreen, flags.toMask())
            )
        }
    }

    /**
     * Registration runs for every window, even one that never sets a callback, so beforeDestroy
     * always has an id to remove.
     */
    private val callbackId = AppCoreCallbacks.windows.register(this)
    private var closeCallbackInstalled = false
    private var resizeCallbackInstalled = false

    /** Called when the user requests the window to close. */
    var onClose: (() -> Unit)? = null
        set(value) {
            // Later assignments, including null, only replace the stored lambda; the native
            // callback stays installed with the same token.
            field = value
            // The flag keeps the native setter from being called a second time when onClose is
            // reassigned.
            if (!closeCallbackInstalled) {
                closeCallbackInstalled = true
                AppCore.ulWindowSetCloseCallback(
                    ptr,
                    AppCoreCallbacks.windowClose,
                    AppCoreCallbacks.windows.token(callbackId),
                )
            }
        }

    /** Called when the window resizes; receives the new width and height. */
    var onResize: ((width: Int, height: Int) -> Unit)? = null
        set(value) {
            field = value
            // Same one-time installation as onClose, tracked by a separate flag so the two
            // callbacks install independently.
            if (!resizeCallbackInstalled) {
                resizeCallbackInstalled = true
                AppCore.ulWindowSetResizeCallback(
                    ptr,
                    AppCoreCallbacks.windowResize,
                    AppCoreCallbacks.windows.token(callbackId),
                )
            }
        }

    fun getScreenWidth(): Int = AppCore.ulWindowGetScreenWidth(ptr)

    fun getWidth(): Int = AppCore.ulWindowGetWidth(ptr)

    fun getScreenHeight(): Int = AppCore.ulWindowGetScreenHeight(ptr)

    fun getHeight(): Int = AppCore.ulWindowGetHeight(ptr)

    fun moveTo(x: Int, y: Int) =
        AppCore.ulWindowMoveTo(ptr, x, y)

    fun moveToCenter() =
        AppCore.ulWindowMoveToCenter(ptr)

    fun getPositionX(): Int = AppCore.ulWindowGetPositionX(ptr)

    fun getPositionY(): Int = AppCore.ulWindowGetPositionY(ptr)

    fun isFullscreen(): Boolean = AppCore.ulWindowIsFullscreen(ptr)

    fun getScale(): Double =
        AppCore.ulWindowGetScale(ptr)

    fun setTitle(title: String) {
        // allocateFrom copies the title as a NUL-terminated UTF-8 string into a confined arena,
        // which is freed when use ends, right after ulWindowSetTitle returns.
        Arena.ofConfined().use { arena ->
            AppCore.ulWindowSetTitle(
                ptr,
                arena.allocateFrom(title),
            )
        }
    }

    fun setCursor(cursor: Cursor) =
        AppCore.ulWindowSetCursor(ptr, cursor.value)

    fun show() =
        AppCore.ulWindowShow(ptr)

    fun hide() =
        AppCore.ulWindowHide(ptr)

    val isVisible: Boolean
        get() = AppCore.ulWindowIsVisible(ptr)

    fun screenToPixels(value: Int): Int =
        AppCore.ulWindowScreenToPixels(ptr, value)

    fun pixelsToScreen(value: Int): Int =
        AppCore.ulWindowPixelsToScreen(ptr, value)

    /** Native platform window handle. */
    fun getPlatformHandle(): MemorySegment =
        AppCore.ulWindowGetNativeHandle(ptr)

    /** Request the window to close. */
    fun closeWindow() =
        AppCore.ulWindowClose(ptr)

    /**
     * The registration is removed here, before destroy releases the native handle.
     */
    override fun beforeDestroy() {
        AppCoreCallbacks.windows.remove(callbackId)
    }

    override fun destroy(handle: MemorySegment) {
        AppCore.ulDestroyWindow(handle)
    }
}

/**
 * With the default flags, TITLED 2, RESIZABLE 4 and MAXIMIZABLE 8 fold to 14; an empty set gives
 * 0.
 */
private fun Set<WindowFlag>.toMask(): Int = fold(0) { acc, flag -> acc or flag.value }
