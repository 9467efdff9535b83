/*
 * Exposes the native view and view-configuration functions as plain Kotlin calls, each backed by
 * one private handle from Native.downcall whose FunctionDescriptor spells out the C signature.
 * Every wrapper passes its arguments unchanged to invokeExact and, for non-void functions, casts
 * the result to the Kotlin type that matches the descriptor's return layout. Native objects travel
 * as MemorySegment addresses. A config is created, adjusted with the setters and passed to
 * ulCreateView along with a renderer and a session; the view address that comes back is then the
 * first argument of every view call. All handles are vals of one object, so they are built
 * together in its initializer the first time any member is used and are shared by every caller
 * after that.
 */
package gg.quavitia.ultralight.internal.raw

import gg.quavitia.ultralight.internal.Layouts
import gg.quavitia.ultralight.internal.Native
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.SegmentAllocator
import java.lang.foreign.ValueLayout

/** FFM bindings for ultralight.h View functions. */
internal object UlView {

    // ── ViewConfig ────────────────────────────────────────────────────────────

    private val h_ulCreateViewConfig = Native.downcall(
        "ulCreateViewConfig", FunctionDescriptor.of(ValueLayout.ADDRESS))
    /**
     * Returns the address of a new native config. The cast to MemorySegment is required because
     * invokeExact checks the call-site type exactly, so dropping the cast or changing it throws
     * WrongMethodTypeException at run time.
     */
    fun ulCreateViewConfig(): MemorySegment =
        h_ulCreateViewConfig.invokeExact() as MemorySegment

    private val h_ulDestroyViewConfig = Native.downcall(
        "ulDestroyViewConfig", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    /**
     * The config address is passed straight through. Nothing here clears or tracks it, so callers
     * must stop using the segment themselves once it has been destroyed.
     */
    fun ulDestroyViewConfig(config: MemorySegment) {
        h_ulDestroyViewConfig.invokeExact(config)
    }

    private val h_ulViewConfigSetDisplayId = Native.downcall(
        "ulViewConfigSetDisplayId",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT))
    /**
     * displayId travels as a JAVA_INT, so any Kotlin Int, including a negative one, reaches native
     * code unchanged; no range check happens on this side.
     */
    fun ulViewConfigSetDisplayId(config: MemorySegment, displayId: Int) {
        h_ulViewConfigSetDisplayId.invokeExact(config, displayId)
    }

    private val h_ulViewConfigSetIsAccelerated = Native.downcall(
        "ulViewConfigSetIsAccelerated",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN))
    /**
     * The Kotlin Boolean parameter pairs exactly with the JAVA_BOOLEAN layout, as invokeExact
     * requires. Changing either the parameter type or the layout alone would make the call fail at
     * run time, and the same pairing holds for every other Boolean setter and getter here.
     */
    fun ulViewConfigSetIsAccelerated(config: MemorySegment, isAccelerated: Boolean) {
        h_ulViewConfigSetIsAccelerated.invokeExact(config, isAccelerated)
    }

    private val h_ulViewConfigSetIsTransparent = Native.downcall(
        "ulViewConfigSetIsTransparent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN))
    fun ulViewConfigSetIsTransparent(config: MemorySegment, isTransparent: Boolean) {
        h_ulViewConfigSetIsTransparent.invokeExact(config, isTransparent)
    }

    private val h_ulViewConfigSetInitialDeviceScale = Native.downcall(
        "ulViewConfigSetInitialDeviceScale",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_DOUBLE))
    /**
     * The scale is declared as JAVA_DOUBLE, so a value such as 2.0 arrives in native code as the
     * same 64-bit double with no conversion.
     */
    fun ulViewConfigSetInitialDeviceScale(config: MemorySegment, initialDeviceScale: Double) {
        h_ulViewConfigSetInitialDeviceScale.invokeExact(config, initialDeviceScale)
    }

    private val h_ulViewConfigSetInitialFocus = Native.downcall(
        "ulViewConfigSetInitialFocus",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN))
    fun ulViewConfigSetInitialFocus(config: MemorySegment, isFocused: Boolean) {
        h_ulViewConfigSetInitialFocus.invokeExact(config, isFocused)
    }

    private val h_ulViewConfigSetEnableImages = Native.downcall(
        "ulViewConfigSetEnableImages",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN))
    fun ulViewConfigSetEnableImages(config: MemorySegment, enabled: Boolean) {
        h_ulViewConfigSetEnableImages.invokeExact(config, enabled)
    }

    private val h_ulViewConfigSetEnableJavaScript = Native.downcall(
        "ulViewConfigSetEnableJavaScript",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN))
    fun ulViewConfigSetEnableJavaScript(config: MemorySegment, enabled: Boolean) {
        h_ulViewConfigSetEnableJavaScript.invokeExact(config, enabled)
    }

    private val h_ulViewConfigSetFontFamilyStandard = Native.downcall(
        "ulViewConfigSetFontFamilyStandard",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * fontName is an address, not a Kotlin String. The caller must already have built the native
     * string object and must keep its memory alive for the whole call. The Fixed, Serif and
     * SansSerif setters below follow the same rule.
     */
    fun ulViewConfigSetFontFamilyStandard(config: MemorySegment, fontName: MemorySegment) {
        h_ulViewConfigSetFontFamilyStandard.invokeExact(config, fontName)
    }

    private val h_ulViewConfigSetFontFamilyFixed = Native.downcall(
        "ulViewConfigSetFontFamilyFixed",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewConfigSetFontFamilyFixed(config: MemorySegment, fontName: MemorySegment) {
        h_ulViewConfigSetFontFamilyFixed.invokeExact(config, fontName)
    }

    private val h_ulViewConfigSetFontFamilySerif = Native.downcall(
        "ulViewConfigSetFontFamilySerif",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewConfigSetFontFamilySerif(config: MemorySegment, fontName: MemorySegment) {
        h_ulViewConfigSetFontFamilySerif.invokeExact(config, fontName)
    }

    private val h_ulViewConfigSetFontFamilySansSerif = Native.downcall(
        "ulViewConfigSetFontFamilySansSerif",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewConfigSetFontFamilySansSerif(config: MemorySegment, fontName: MemorySegment) {
        h_ulViewConfigSetFontFamilySansSerif.invokeExact(config, fontName)
    }

    private val h_ulViewConfigSetUserAgent = Native.downcall(
        "ulViewConfigSetUserAgent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * Same contract as the font setters: agentString is the address of a native string that the
     * caller has already built, and no text conversion happens here.
     */
    fun ulViewConfigSetUserAgent(config: MemorySegment, agentString: MemorySegment) {
        h_ulViewConfigSetUserAgent.invokeExact(config, agentString)
    }

    // ── View ──────────────────────────────────────────────────────────────────

    private val h_ulCreateView = Native.downcall(
        "ulCreateView",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * Argument order follows the descriptor: renderer, width, height, config, session. For
     * example, ulCreateView(r, 800, 600, cfg, s) sends 800 and 600 as two JAVA_INT values between
     * the renderer and config addresses. A native null result comes back as MemorySegment.NULL,
     * not as a Kotlin null, so callers must compare against that value.
     */
    fun ulCreateView(
        renderer: MemorySegment, width: Int, height: Int, viewConfig: MemorySegment,
        session: MemorySegment,
    ): MemorySegment =
        h_ulCreateView.invokeExact(renderer, width, height, viewConfig, session) as MemorySegment

    private val h_ulDestroyView = Native.downcall(
        "ulDestroyView", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    /**
     * Nothing in this object records destroyed views, so callers must ensure that the same segment
     * is not passed to any later call here.
     */
    fun ulDestroyView(view: MemorySegment) { h_ulDestroyView.invokeExact(view) }

    private val h_ulViewGetURL = Native.downcall(
        "ulViewGetURL",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * Returns the raw address produced by the native call. In FFM, an ADDRESS return with no
     * target layout is a zero-length segment, so it must be reinterpreted, or handed to another
     * native call, before anything can be read through it. ulViewGetTitle behaves the same way.
     */
    fun ulViewGetURL(view: MemorySegment): MemorySegment =
        h_ulViewGetURL.invokeExact(view) as MemorySegment

    private val h_ulViewGetTitle = Native.downcall(
        "ulViewGetTitle",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewGetTitle(view: MemorySegment): MemorySegment =
        h_ulViewGetTitle.invokeExact(view) as MemorySegment

    private val h_ulViewGetWidth = Native.downcall(
        "ulViewGetWidth",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS))
    /**
     * The width is read as a JAVA_INT, and the cast to Int must match that layout for invokeExact
     * to accept the call; ulViewGetHeight mirrors this.
     */
    fun ulViewGetWidth(view: MemorySegment): Int = h_ulViewGetWidth.invokeExact(view) as Int

    private val h_ulViewGetHeight = Native.downcall(
        "ulViewGetHeight",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS))
    fun ulViewGetHeight(view: MemorySegment): Int = h_ulViewGetHeight.invokeExact(view) as Int

    private val h_ulViewGetDisplayId = Native.downcall(
        "ulViewGetDisplayId",
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS))
    /**
     * The display id comes back as a JAVA_INT with the same cast rule as the size getters.
     */
    fun ulViewGetDisplayId(view: MemorySegment): Int =
        h_ulViewGetDisplayId.invokeExact(view) as Int

    private val h_ulViewSetDisplayId = Native.downcall(
        "ulViewSetDisplayId",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT))
    fun ulViewSetDisplayId(view: MemorySegment, displayId: Int) {
        h_ulViewSetDisplayId.invokeExact(view, displayId)
    }

    private val h_ulViewGetDeviceScale = Native.downcall(
        "ulViewGetDeviceScale",
        FunctionDescriptor.of(ValueLayout.JAVA_DOUBLE, ValueLayout.ADDRESS))
    /**
     * The getter and ulViewSetDeviceScale below share the JAVA_DOUBLE layout, so in both
     * directions a scale such as 1.5 crosses the boundary as a plain double.
     */
    fun ulViewGetDeviceScale(view: MemorySegment): Double =
        h_ulViewGetDeviceScale.invokeExact(view) as Double

    private val h_ulViewSetDeviceScale = Native.downcall(
        "ulViewSetDeviceScale",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_DOUBLE))
    fun ulViewSetDeviceScale(view: MemorySegment, scale: Double) {
        h_ulViewSetDeviceScale.invokeExact(view, scale)
    }

    private val h_ulViewIsAccelerated = Native.downcall(
        "ulViewIsAccelerated",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    /**
     * Each query is a fresh native call, and nothing is cached on this side. The JAVA_BOOLEAN
     * result must be cast to Boolean to satisfy invokeExact, which also applies to
     * ulViewIsTransparent and ulViewIsLoading.
     */
    fun ulViewIsAccelerated(view: MemorySegment): Boolean =
        h_ulViewIsAccelerated.invokeExact(view) as Boolean

    private val h_ulViewIsTransparent = Native.downcall(
        "ulViewIsTransparent",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    fun ulViewIsTransparent(view: MemorySegment): Boolean =
        h_ulViewIsTransparent.invokeExact(view) as Boolean

    private val h_ulViewIsLoading = Native.downcall(
        "ulViewIsLoading",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    fun ulViewIsLoading(view: MemorySegment): Boolean =
        h_ulViewIsLoading.invokeExact(view) as Boolean

    // Struct returned by value: the downcall handle takes a leading SegmentAllocator.
    private val h_ulViewGetRenderTarget = Native.downcall(
        "ulViewGetRenderTarget",
        FunctionDescriptor.of(Layouts.RENDER_TARGET, ValueLayout.ADDRESS))
    /**
     * The caller supplies the allocator, unlike every other wrapper here. FFM copies the returned
     * struct into memory sized by Layouts.RENDER_TARGET and taken from that allocator. If an Arena
     * is passed, the result lives only as long as the arena, and reading it after the arena closes
     * fails. The allocator must come first because the handle's type places it before the view
     * address.
     */
    fun ulViewGetRenderTarget(allocator: SegmentAllocator, view: MemorySegment): MemorySegment =
        h_ulViewGetRenderTarget.invokeExact(allocator, view) as MemorySegment

    private val h_ulViewGetSurface = Native.downcall(
        "ulViewGetSurface",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * Returns a plain address rather than a struct copy, so no allocator is needed. The segment is
     * zero-length until it is reinterpreted, and a null surface arrives as MemorySegment.NULL.
     */
    fun ulViewGetSurface(view: MemorySegment): MemorySegment =
        h_ulViewGetSurface.invokeExact(view) as MemorySegment

    private val h_ulViewLoadHTML = Native.downcall(
        "ulViewLoadHTML",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * htmlString, like urlString in ulViewLoadURL, is the address of a native string that the
     * caller has already built. No conversion from Kotlin text happens here.
     */
    fun ulViewLoadHTML(view: MemorySegment, htmlString: MemorySegment) {
        h_ulViewLoadHTML.invokeExact(view, htmlString)
    }

    private val h_ulViewLoadURL = Native.downcall(
        "ulViewLoadURL",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewLoadURL(view: MemorySegment, urlString: MemorySegment) {
        h_ulViewLoadURL.invokeExact(view, urlString)
    }

    private val h_ulViewResize = Native.downcall(
        "ulViewResize",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT))
    /**
     * The new width and height go as two JAVA_INT values in that order. Swapping the arguments
     * swaps the dimensions without raising any error.
     */
    fun ulViewResize(view: MemorySegment, width: Int, height: Int) {
        h_ulViewResize.invokeExact(view, width, height)
    }

    private val h_ulViewLockJSContext = Native.downcall(
        "ulViewLockJSContext",
        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * Returns whatever address the native lock call produces. ulViewUnlockJSContext below takes
     * only the view, and nothing in this object pairs or counts lock and unlock calls, so keeping
     * them in order is up to the callers.
     */
    fun ulViewLockJSContext(view: MemorySegment): MemorySegment =
        h_ulViewLockJSContext.invokeExact(view) as MemorySegment

    private val h_ulViewUnlockJSContext = Native.downcall(
        "ulViewUnlockJSContext", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    fun ulViewUnlockJSContext(view: MemorySegment) { h_ulViewUnlockJSContext.invokeExact(view) }

    private val h_ulViewEvaluateScript = Native.downcall(
        "ulViewEvaluateScript",
        FunctionDescriptor.of(
            ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * Three addresses go in: the view, the script as a native string, and exception. exception is
     * passed through untouched, so the caller decides what memory, if any, it points to. The
     * result is an address, with MemorySegment.NULL for a native null.
     */
    fun ulViewEvaluateScript(
        view: MemorySegment, jsString: MemorySegment, exception: MemorySegment,
    ): MemorySegment =
        h_ulViewEvaluateScript.invokeExact(view, jsString, exception) as MemorySegment

    private val h_ulViewCanGoBack = Native.downcall(
        "ulViewCanGoBack",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    /**
     * Like ulViewCanGoForward, this asks the native side on every call, and the answer is never
     * cached here.
     */
    fun ulViewCanGoBack(view: MemorySegment): Boolean =
        h_ulViewCanGoBack.invokeExact(view) as Boolean

    private val h_ulViewCanGoForward = Native.downcall(
        "ulViewCanGoForward",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    fun ulViewCanGoForward(view: MemorySegment): Boolean =
        h_ulViewCanGoForward.invokeExact(view) as Boolean

    private val h_ulViewGoBack = Native.downcall(
        "ulViewGoBack", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    /**
     * Like the other void navigation calls, this takes only the view address and returns no
     * status, so success or failure cannot be seen from this wrapper.
     */
    fun ulViewGoBack(view: MemorySegment) { h_ulViewGoBack.invokeExact(view) }

    private val h_ulViewGoForward = Native.downcall(
        "ulViewGoForward", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    fun ulViewGoForward(view: MemorySegment) { h_ulViewGoForward.invokeExact(view) }

    private val h_ulViewGoToHistoryOffset = Native.downcall(
        "ulViewGoToHistoryOffset",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT))
    /**
     * offset crosses as a JAVA_INT with its sign intact, so -1 and 1 reach native code exactly as
     * given. It is not compared with any history length on this side.
     */
    fun ulViewGoToHistoryOffset(view: MemorySegment, offset: Int) {
        h_ulViewGoToHistoryOffset.invokeExact(view, offset)
    }

    private val h_ulViewReload = Native.downcall(
        "ulViewReload", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    /**
     * Returns nothing; as with ulViewStop, callers that need the outcome must query the view or
     * rely on a registered callback.
     */
    fun ulViewReload(view: MemorySegment) { h_ulViewReload.invokeExact(view) }

    private val h_ulViewStop = Native.downcall(
        "ulViewStop", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    fun ulViewStop(view: MemorySegment) { h_ulViewStop.invokeExact(view) }

    // ── Focus ─────────────────────────────────────────────────────────────────

    private val h_ulViewFocus = Native.downcall(
        "ulViewFocus", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    /**
     * ulViewFocus and ulViewUnfocus return nothing. ulViewHasFocus and ulViewHasInputFocus below
     * are the only calls here that read focus state back.
     */
    fun ulViewFocus(view: MemorySegment) { h_ulViewFocus.invokeExact(view) }

    private val h_ulViewUnfocus = Native.downcall(
        "ulViewUnfocus", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    fun ulViewUnfocus(view: MemorySegment) { h_ulViewUnfocus.invokeExact(view) }

    private val h_ulViewHasFocus = Native.downcall(
        "ulViewHasFocus",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    fun ulViewHasFocus(view: MemorySegment): Boolean =
        h_ulViewHasFocus.invokeExact(view) as Boolean

    private val h_ulViewHasInputFocus = Native.downcall(
        "ulViewHasInputFocus",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    /**
     * A separate native query from ulViewHasFocus, so the two can return different values for the
     * same view.
     */
    fun ulViewHasInputFocus(view: MemorySegment): Boolean =
        h_ulViewHasInputFocus.invokeExact(view) as Boolean

    // ── Events ────────────────────────────────────────────────────────────────

    private val h_ulViewFireKeyEvent = Native.downcall(
        "ulViewFireKeyEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * keyEvent is the address of a native event object that the caller created beforehand. The
     * wrapper neither builds nor frees it, so its lifetime stays with the caller. The mouse and
     * scroll wrappers below follow the same pattern.
     */
    fun ulViewFireKeyEvent(view: MemorySegment, keyEvent: MemorySegment) {
        h_ulViewFireKeyEvent.invokeExact(view, keyEvent)
    }

    private val h_ulViewFireMouseEvent = Native.downcall(
        "ulViewFireMouseEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewFireMouseEvent(view: MemorySegment, mouseEvent: MemorySegment) {
        h_ulViewFireMouseEvent.invokeExact(view, mouseEvent)
    }

    private val h_ulViewFireScrollEvent = Native.downcall(
        "ulViewFireScrollEvent",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewFireScrollEvent(view: MemorySegment, scrollEvent: MemorySegment) {
        h_ulViewFireScrollEvent.invokeExact(view, scrollEvent)
    }

    // ── Callbacks ─────────────────────────────────────────────────────────────

    private val h_ulViewSetChangeTitleCallback = Native.downcall(
        "ulViewSetChangeTitleCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * callback must be the address of a function that native code can call, such as an FFM upcall
     * stub, and userData is passed through beside it unchanged. The memory behind callback must
     * stay valid for as long as native code may still invoke it. Every setter in this section
     * takes the same three addresses in the same order.
     */
    fun ulViewSetChangeTitleCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetChangeTitleCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetChangeURLCallback = Native.downcall(
        "ulViewSetChangeURLCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetChangeURLCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetChangeURLCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetChangeTooltipCallback = Native.downcall(
        "ulViewSetChangeTooltipCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetChangeTooltipCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetChangeTooltipCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetChangeCursorCallback = Native.downcall(
        "ulViewSetChangeCursorCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetChangeCursorCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetChangeCursorCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetAddConsoleMessageCallback = Native.downcall(
        "ulViewSetAddConsoleMessageCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetAddConsoleMessageCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetAddConsoleMessageCallback.invokeExact(view, callback, userData) }

    /**
     * The registered function receives its data from native code, and any view address it returns
     * is the native side's concern; nothing here inspects it.
     */
    private val h_ulViewSetCreateChildViewCallback = Native.downcall(
        "ulViewSetCreateChildViewCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetCreateChildViewCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetCreateChildViewCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetCreateInspectorViewCallback = Native.downcall(
        "ulViewSetCreateInspectorViewCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetCreateInspectorViewCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetCreateInspectorViewCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetBeginLoadingCallback = Native.downcall(
        "ulViewSetBeginLoadingCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetBeginLoadingCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetBeginLoadingCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetFinishLoadingCallback = Native.downcall(
        "ulViewSetFinishLoadingCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetFinishLoadingCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetFinishLoadingCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetFailLoadingCallback = Native.downcall(
        "ulViewSetFailLoadingCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetFailLoadingCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetFailLoadingCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetWindowObjectReadyCallback = Native.downcall(
        "ulViewSetWindowObjectReadyCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetWindowObjectReadyCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetWindowObjectReadyCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetDOMReadyCallback = Native.downcall(
        "ulViewSetDOMReadyCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    fun ulViewSetDOMReadyCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetDOMReadyCallback.invokeExact(view, callback, userData) }

    private val h_ulViewSetUpdateHistoryCallback = Native.downcall(
        "ulViewSetUpdateHistoryCallback",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS))
    /**
     * Last of the registration setters. Like the others, it keeps no reference to the callback
     * segment on the Kotlin side, so keeping the upcall stub's arena open is the caller's job.
     */
    fun ulViewSetUpdateHistoryCallback(
        view: MemorySegment, callback: MemorySegment, userData: MemorySegment,
    ) { h_ulViewSetUpdateHistoryCallback.invokeExact(view, callback, userData) }

    // ── Misc ──────────────────────────────────────────────────────────────────

    private val h_ulViewSetNeedsPaint = Native.downcall(
        "ulViewSetNeedsPaint",
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_BOOLEAN))
    /**
     * needsPaint goes as JAVA_BOOLEAN, and ulViewGetNeedsPaint reads the flag back through the
     * matching layout and a Boolean cast.
     */
    fun ulViewSetNeedsPaint(view: MemorySegment, needsPaint: Boolean) {
        h_ulViewSetNeedsPaint.invokeExact(view, needsPaint)
    }

    private val h_ulViewGetNeedsPaint = Native.downcall(
        "ulViewGetNeedsPaint",
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
    fun ulViewGetNeedsPaint(view: MemorySegment): Boolean =
        h_ulViewGetNeedsPaint.invokeExact(view) as Boolean

    private val h_ulViewCreateLocalInspectorView = Native.downcall(
        "ulViewCreateLocalInspectorView", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS))
    /**
     * Takes only the view and returns nothing, so this wrapper never hands back the address of a
     * new view. Any such view must reach callers by some other route, such as a callback
     * registered above.
     */
    fun ulViewCreateLocalInspectorView(view: MemorySegment) {
        h_ulViewCreateLocalInspectorView.invokeExact(view)
    }
}
