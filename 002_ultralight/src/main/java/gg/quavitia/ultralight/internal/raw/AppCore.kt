/*
 * Exposes native functions from the library that Native loads as plain Kotlin functions, using the
 * Foreign Function and Memory API. Each private field holds a downcall MethodHandle built once
 * from a symbol name and a FunctionDescriptor, and each public function forwards its arguments
 * unchanged through invokeExact. Every native object, whether settings, app, monitor, window,
 * overlay or view, travels as an opaque MemorySegment address, so nothing here tracks ownership or
 * lifetime. The arguments chain the objects together: ulCreateApp consumes a settings address,
 * ulAppGetMainMonitor yields the monitor that ulCreateWindow takes, and overlays are created on a
 * window address.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * All handle fields are initialized together when the object is first accessed, so every symbol
 * lookup happens once, up front. An exception from any Native.downcall surfaces from that first
 * access as an initialization error and leaves the whole object unusable afterwards.
 */
internal object AppCore {
    /**
     * Descriptors must match the native signatures exactly: ADDRESS stands for any pointer,
     * JAVA_INT for a 32-bit int and JAVA_BOOLEAN for a one-byte bool. A mismatch cannot be
     * detected here and gives undefined behaviour at call time.
     */
    private val h_ulCreateSettings: MethodHandle = Native.downcall(
        "ulCreateSettings",
        FunctionDescriptor.of(ValueLayout.ADDRESS),
    )

    private val h_ulDestroySettings: MethodHandle = Native.downcall(
        "ulDestroySettings",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * The name and path setters take a second ADDRESS rather than a Kotlin String. The caller must
     * therefore build the native string data the library expects and keep that memory alive for
     * the duration of the call.
     */
    private val h_ulSettingsSetDeveloperName: MethodHandle = Native.downcall(
        "ulSettingsSetDeveloperName",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulSettingsSetAppName: MethodHandle = Native.downcall(
        "ulSettingsSetAppName",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulSettingsSetFileSystemPath: MethodHandle = Native.downcall(
        "ulSettingsSetFileSystemPath",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Boolean flags use JAVA_BOOLEAN, so the Kotlin Boolean passed to the wrapper maps directly
     * without conversion to an int.
     */
    private val h_ulSettingsSetLoadShadersFromFileSystem: MethodHandle = Native.downcall(
        "ulSettingsSetLoadShadersFromFileSystem",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN),
    )

    private val h_ulSettingsSetForceCPURenderer: MethodHandle = Native.downcall(
        "ulSettingsSetForceCPURenderer",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN),
    )

    /**
     * Takes two addresses, the settings and a config object, and returns the app address that
     * every ulApp function below expects as its first argument.
     */
    private val h_ulCreateApp: MethodHandle = Native.downcall(
        "ulCreateApp",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulDestroyApp: MethodHandle = Native.downcall(
        "ulDestroyApp",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * Callback setters take the target object, a function pointer and a user-data address, all
     * passed as ADDRESS.
     */
    private val h_ulAppSetUpdateCallback: MethodHandle = Native.downcall(
        "ulAppSetUpdateCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Query handles like this one return JAVA_BOOLEAN, JAVA_INT or JAVA_DOUBLE directly, so their
     * wrappers only cast to the matching Kotlin primitive.
     */
    private val h_ulAppIsRunning: MethodHandle = Native.downcall(
        "ulAppIsRunning",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS),
    )

    private val h_ulAppGetMainMonitor: MethodHandle = Native.downcall(
        "ulAppGetMainMonitor",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulAppGetRenderer: MethodHandle = Native.downcall(
        "ulAppGetRenderer",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulAppRun: MethodHandle = Native.downcall(
        "ulAppRun",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulAppQuit: MethodHandle = Native.downcall(
        "ulAppQuit",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * The monitor getters operate on the address returned by ulAppGetMainMonitor.
     */
    private val h_ulMonitorGetScale: MethodHandle = Native.downcall(
        "ulMonitorGetScale",
        FunctionDescriptor.of(ValueLayout.JAVA_DOUBLE, ValueLayout.ADDRESS),
    )

    private val h_ulMonitorGetWidth: MethodHandle = Native.downcall(
        "ulMonitorGetWidth",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulMonitorGetHeight: MethodHandle = Native.downcall(
        "ulMonitorGetHeight",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Parameter order is monitor, width, height, fullscreen flag and window flags; ulCreateWindow
     * passes its arguments in exactly this order.
     */
    private val h_ulCreateWindow: MethodHandle = Native.downcall(
        "ulCreateWindow",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_BOOLEAN,
            ValueLayout.JAVA_INT,
        ),
    )

    private val h_ulDestroyWindow: MethodHandle = Native.downcall(
        "ulDestroyWindow",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulWindowSetCloseCallback: MethodHandle = Native.downcall(
        "ulWindowSetCloseCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulWindowSetResizeCallback: MethodHandle = Native.downcall(
        "ulWindowSetResizeCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulWindowGetScreenWidth: MethodHandle = Native.downcall(
        "ulWindowGetScreenWidth",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulWindowGetWidth: MethodHandle = Native.downcall(
        "ulWindowGetWidth",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulWindowGetScreenHeight: MethodHandle = Native.downcall(
        "ulWindowGetScreenHeight",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulWindowGetHeight: MethodHandle = Native.downcall(
        "ulWindowGetHeight",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulWindowMoveTo: MethodHandle = Native.downcall(
        "ulWindowMoveTo",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
    )

    private val h_ulWindowMoveToCenter: MethodHandle = Native.downcall(
        "ulWindowMoveToCenter",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulWindowGetPositionX: MethodHandle = Native.downcall(
        "ulWindowGetPositionX",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulWindowGetPositionY: MethodHandle = Native.downcall(
        "ulWindowGetPositionY",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulWindowIsFullscreen: MethodHandle = Native.downcall(
        "ulWindowIsFullscreen",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS),
    )

    private val h_ulWindowGetScale: MethodHandle = Native.downcall(
        "ulWindowGetScale",
        FunctionDescriptor.of(ValueLayout.JAVA_DOUBLE, ValueLayout.ADDRESS),
    )

    private val h_ulWindowSetTitle: MethodHandle = Native.downcall(
        "ulWindowSetTitle",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulWindowSetCursor: MethodHandle = Native.downcall(
        "ulWindowSetCursor",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    private val h_ulWindowShow: MethodHandle = Native.downcall(
        "ulWindowShow",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulWindowHide: MethodHandle = Native.downcall(
        "ulWindowHide",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulWindowIsVisible: MethodHandle = Native.downcall(
        "ulWindowIsVisible",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS),
    )

    private val h_ulWindowClose: MethodHandle = Native.downcall(
        "ulWindowClose",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * Both conversion functions take the window and one int and return one int, so each converts a
     * single value per call; x and y need separate calls.
     */
    private val h_ulWindowScreenToPixels: MethodHandle = Native.downcall(
        "ulWindowScreenToPixels",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    private val h_ulWindowPixelsToScreen: MethodHandle = Native.downcall(
        "ulWindowPixelsToScreen",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    private val h_ulWindowGetNativeHandle: MethodHandle = Native.downcall(
        "ulWindowGetNativeHandle",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Overlays created this way take width and height before x and y. All four are ints, so
     * swapping them compiles without complaint.
     */
    private val h_ulCreateOverlay: MethodHandle = Native.downcall(
        "ulCreateOverlay",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
        ),
    )

    /**
     * This variant takes a view address and a position, but no width or height.
     */
    private val h_ulCreateOverlayWithView: MethodHandle = Native.downcall(
        "ulCreateOverlayWithView",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
        ),
    )

    private val h_ulDestroyOverlay: MethodHandle = Native.downcall(
        "ulDestroyOverlay",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulOverlayGetView: MethodHandle = Native.downcall(
        "ulOverlayGetView",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    private val h_ulOverlayGetWidth: MethodHandle = Native.downcall(
        "ulOverlayGetWidth",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulOverlayGetHeight: MethodHandle = Native.downcall(
        "ulOverlayGetHeight",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulOverlayGetX: MethodHandle = Native.downcall(
        "ulOverlayGetX",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulOverlayGetY: MethodHandle = Native.downcall(
        "ulOverlayGetY",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    private val h_ulOverlayMoveTo: MethodHandle = Native.downcall(
        "ulOverlayMoveTo",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
    )

    private val h_ulOverlayResize: MethodHandle = Native.downcall(
        "ulOverlayResize",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
    )

    private val h_ulOverlayIsHidden: MethodHandle = Native.downcall(
        "ulOverlayIsHidden",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS),
    )

    private val h_ulOverlayHide: MethodHandle = Native.downcall(
        "ulOverlayHide",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulOverlayShow: MethodHandle = Native.downcall(
        "ulOverlayShow",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulOverlayHasFocus: MethodHandle = Native.downcall(
        "ulOverlayHasFocus",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS),
    )

    private val h_ulOverlayFocus: MethodHandle = Native.downcall(
        "ulOverlayFocus",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulOverlayUnfocus: MethodHandle = Native.downcall(
        "ulOverlayUnfocus",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * Global setup calls take no app or settings argument, and the font loader call takes no
     * arguments at all.
     */
    private val h_ulEnablePlatformFontLoader: MethodHandle = Native.downcall(
        "ulEnablePlatformFontLoader",
        FunctionDescriptor.ofVoid(),
    )

    private val h_ulEnablePlatformFileSystem: MethodHandle = Native.downcall(
        "ulEnablePlatformFileSystem",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    private val h_ulEnableDefaultLogger: MethodHandle = Native.downcall(
        "ulEnableDefaultLogger",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
    )

    /**
     * Returns the new settings address as a zero-length MemorySegment, as FFM does for every
     * returned pointer. It serves only as a handle to pass back in, and it is released with
     * ulDestroySettings.
     */
    fun ulCreateSettings(): MemorySegment = h_ulCreateSettings.invokeExact() as MemorySegment

    fun ulDestroySettings(settings: MemorySegment) {
        h_ulDestroySettings.invokeExact(settings)
    }

    fun ulSettingsSetDeveloperName(settings: MemorySegment, name: MemorySegment) {
        h_ulSettingsSetDeveloperName.invokeExact(settings, name)
    }

    fun ulSettingsSetAppName(settings: MemorySegment, name: MemorySegment) {
        h_ulSettingsSetAppName.invokeExact(settings, name)
    }

    fun ulSettingsSetFileSystemPath(settings: MemorySegment, path: MemorySegment) {
        h_ulSettingsSetFileSystemPath.invokeExact(settings, path)
    }

    fun ulSettingsSetLoadShadersFromFileSystem(settings: MemorySegment, enabled: Boolean) {
        h_ulSettingsSetLoadShadersFromFileSystem.invokeExact(settings, enabled)
    }

    fun ulSettingsSetForceCPURenderer(settings: MemorySegment, forceCpu: Boolean) {
        h_ulSettingsSetForceCPURenderer.invokeExact(settings, forceCpu)
    }

    /**
     * The cast to MemorySegment fixes the call-site return type, which invokeExact compares
     * against the handle's type. The returned app is released with ulDestroyApp.
     */
    fun ulCreateApp(settings: MemorySegment, config: MemorySegment): MemorySegment =
        h_ulCreateApp.invokeExact(settings, config) as MemorySegment

    fun ulDestroyApp(app: MemorySegment) {
        h_ulDestroyApp.invokeExact(app)
    }

    /**
     * If callback is an upcall stub, native code may call it long after this returns. The arena
     * that owns the stub must stay open until the callback is replaced or the app is destroyed;
     * otherwise the call jumps into freed code.
     */
    fun ulAppSetUpdateCallback(app: MemorySegment, callback: MemorySegment, userData: MemorySegment) {
        h_ulAppSetUpdateCallback.invokeExact(app, callback, userData)
    }

    /**
     * The cast to Boolean yields a primitive boolean call-site return type, matching the
     * JAVA_BOOLEAN result in the descriptor.
     */
    fun ulAppIsRunning(app: MemorySegment): Boolean = h_ulAppIsRunning.invokeExact(app) as Boolean

    fun ulAppGetMainMonitor(app: MemorySegment): MemorySegment =
        h_ulAppGetMainMonitor.invokeExact(app) as MemorySegment

    fun ulAppGetRenderer(app: MemorySegment): MemorySegment =
        h_ulAppGetRenderer.invokeExact(app) as MemorySegment

    fun ulAppRun(app: MemorySegment) {
        h_ulAppRun.invokeExact(app)
    }

    fun ulAppQuit(app: MemorySegment) {
        h_ulAppQuit.invokeExact(app)
    }

    /**
     * Scale comes back as a double, while the sizes below come back as ints.
     */
    fun ulMonitorGetScale(monitor: MemorySegment): Double =
        h_ulMonitorGetScale.invokeExact(monitor) as Double

    fun ulMonitorGetWidth(monitor: MemorySegment): Int = h_ulMonitorGetWidth.invokeExact(monitor) as Int

    fun ulMonitorGetHeight(monitor: MemorySegment): Int = h_ulMonitorGetHeight.invokeExact(monitor) as Int

    /**
     * windowFlags is passed through as a raw int, so any combining of flags happens in the caller.
     */
    fun ulCreateWindow(
        monitor: MemorySegment,
        width: Int,
        height: Int,
        fullscreen: Boolean,
        windowFlags: Int,
    ): MemorySegment =
        h_ulCreateWindow.invokeExact(monitor, width, height, fullscreen, windowFlags) as MemorySegment

    /**
     * Pairs with ulCreateWindow. The segment passed in still holds its address value after this
     * call, so callers must drop their own reference to it.
     */
    fun ulDestroyWindow(window: MemorySegment) {
        h_ulDestroyWindow.invokeExact(window)
    }

    /**
     * Same contract as ulAppSetUpdateCallback: the stub behind callback, and whatever userData
     * points to, must remain valid for as long as the window can call back.
     */
    fun ulWindowSetCloseCallback(
        window: MemorySegment,
        callback: MemorySegment,
        userData: MemorySegment,
    ) {
        h_ulWindowSetCloseCallback.invokeExact(window, callback, userData)
    }

    /**
     * Registered the same way as the close callback, with the same lifetime rule for the stub and
     * userData.
     */
    fun ulWindowSetResizeCallback(
        window: MemorySegment,
        callback: MemorySegment,
        userData: MemorySegment,
    ) {
        h_ulWindowSetResizeCallback.invokeExact(window, callback, userData)
    }

    /**
     * The screen and pixel getters come in pairs, such as ulWindowGetScreenWidth and
     * ulWindowGetWidth. Each returns one int straight from the native call, so the caller picks
     * the pair that matches the units it works in.
     */
    fun ulWindowGetScreenWidth(window: MemorySegment): Int =
        h_ulWindowGetScreenWidth.invokeExact(window) as Int

    fun ulWindowGetWidth(window: MemorySegment): Int = h_ulWindowGetWidth.invokeExact(window) as Int

    fun ulWindowGetScreenHeight(window: MemorySegment): Int =
        h_ulWindowGetScreenHeight.invokeExact(window) as Int

    fun ulWindowGetHeight(window: MemorySegment): Int = h_ulWindowGetHeight.invokeExact(window) as Int

    fun ulWindowMoveTo(window: MemorySegment, x: Int, y: Int) {
        h_ulWindowMoveTo.invokeExact(window, x, y)
    }

    fun ulWindowMoveToCenter(window: MemorySegment) {
        h_ulWindowMoveToCenter.invokeExact(window)
    }

    fun ulWindowGetPositionX(window: MemorySegment): Int =
        h_ulWindowGetPositionX.invokeExact(window) as Int

    fun ulWindowGetPositionY(window: MemorySegment): Int =
        h_ulWindowGetPositionY.invokeExact(window) as Int

    fun ulWindowIsFullscreen(window: MemorySegment): Boolean =
        h_ulWindowIsFullscreen.invokeExact(window) as Boolean

    fun ulWindowGetScale(window: MemorySegment): Double =
        h_ulWindowGetScale.invokeExact(window) as Double

    fun ulWindowSetTitle(window: MemorySegment, title: MemorySegment) {
        h_ulWindowSetTitle.invokeExact(window, title)
    }

    /**
     * cursor is a raw int code passed unchanged; no range check happens here.
     */
    fun ulWindowSetCursor(window: MemorySegment, cursor: Int) {
        h_ulWindowSetCursor.invokeExact(window, cursor)
    }

    fun ulWindowShow(window: MemorySegment) {
        h_ulWindowShow.invokeExact(window)
    }

    fun ulWindowHide(window: MemorySegment) {
        h_ulWindowHide.invokeExact(window)
    }

    fun ulWindowIsVisible(window: MemorySegment): Boolean =
        h_ulWindowIsVisible.invokeExact(window) as Boolean

    fun ulWindowClose(window: MemorySegment) {
        h_ulWindowClose.invokeExact(window)
    }

    /**
     * Converts one int per call with no rounding or scaling on the Kotlin side; whatever the
     * native function returns is handed back as is.
     */
    fun ulWindowScreenToPixels(window: MemorySegment, value: Int): Int =
        h_ulWindowScreenToPixels.invokeExact(window, value) as Int

    fun ulWindowPixelsToScreen(window: MemorySegment, value: Int): Int =
        h_ulWindowPixelsToScreen.invokeExact(window, value) as Int

    /**
     * The native handle comes back as a zero-length segment that holds only the address. Reading
     * through it would first require reinterpret.
     */
    fun ulWindowGetNativeHandle(window: MemorySegment): MemorySegment =
        h_ulWindowGetNativeHandle.invokeExact(window) as MemorySegment

    /**
     * Arguments go to the handle in the order width, height, x, y, matching the descriptor above.
     */
    fun ulCreateOverlay(
        window: MemorySegment,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
    ): MemorySegment =
        h_ulCreateOverlay.invokeExact(window, width, height, x, y) as MemorySegment

    /**
     * The overlay is built around an existing view address; only the position is given here.
     */
    fun ulCreateOverlayWithView(
        window: MemorySegment,
        view: MemorySegment,
        x: Int,
        y: Int,
    ): MemorySegment =
        h_ulCreateOverlayWithView.invokeExact(window, view, x, y) as MemorySegment

    /**
     * Pairs with both ulCreateOverlay and ulCreateOverlayWithView.
     */
    fun ulDestroyOverlay(overlay: MemorySegment) {
        h_ulDestroyOverlay.invokeExact(overlay)
    }

    /**
     * Returns the overlay's view address as a zero-length segment, usable with functions that
     * accept a view.
     */
    fun ulOverlayGetView(overlay: MemorySegment): MemorySegment =
        h_ulOverlayGetView.invokeExact(overlay) as MemorySegment

    fun ulOverlayGetWidth(overlay: MemorySegment): Int =
        h_ulOverlayGetWidth.invokeExact(overlay) as Int

    fun ulOverlayGetHeight(overlay: MemorySegment): Int =
        h_ulOverlayGetHeight.invokeExact(overlay) as Int

    fun ulOverlayGetX(overlay: MemorySegment): Int = h_ulOverlayGetX.invokeExact(overlay) as Int

    fun ulOverlayGetY(overlay: MemorySegment): Int = h_ulOverlayGetY.invokeExact(overlay) as Int

    /**
     * Move and resize each take two ints in a single call, so both coordinates, or both
     * dimensions, change together.
     */
    fun ulOverlayMoveTo(overlay: MemorySegment, x: Int, y: Int) {
        h_ulOverlayMoveTo.invokeExact(overlay, x, y)
    }

    fun ulOverlayResize(overlay: MemorySegment, width: Int, height: Int) {
        h_ulOverlayResize.invokeExact(overlay, width, height)
    }

    fun ulOverlayIsHidden(overlay: MemorySegment): Boolean =
        h_ulOverlayIsHidden.invokeExact(overlay) as Boolean

    fun ulOverlayHide(overlay: MemorySegment) {
        h_ulOverlayHide.invokeExact(overlay)
    }

    fun ulOverlayShow(overlay: MemorySegment) {
        h_ulOverlayShow.invokeExact(overlay)
    }

    fun ulOverlayHasFocus(overlay: MemorySegment): Boolean =
        h_ulOverlayHasFocus.invokeExact(overlay) as Boolean

    fun ulOverlayFocus(overlay: MemorySegment) {
        h_ulOverlayFocus.invokeExact(overlay)
    }

    fun ulOverlayUnfocus(overlay: MemorySegment) {
        h_ulOverlayUnfocus.invokeExact(overlay)
    }

    fun ulEnablePlatformFontLoader() {
        h_ulEnablePlatformFontLoader.invokeExact()
    }

    /**
     * baseDir is an address, not a Kotlin String, so the caller allocates the native string data
     * and keeps it alive through the call.
     */
    fun ulEnablePlatformFileSystem(baseDir: MemorySegment) {
        h_ulEnablePlatformFileSystem.invokeExact(baseDir)
    }

    /**
     * logPath follows the same rule as baseDir: the caller prepares the native data behind the
     * address.
     */
    fun ulEnableDefaultLogger(logPath: MemorySegment) {
        h_ulEnableDefaultLogger.invokeExact(logPath)
    }
}
