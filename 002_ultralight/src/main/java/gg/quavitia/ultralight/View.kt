/*
 * Wraps a native web view handle and exposes its loading, history, focus, input, painting and
 * script calls through the UlView bindings. Every event property stores a Kotlin lambda. The first
 * time a property of a given kind is set, it registers one shared static native callback from
 * ViewCallbacks, passing a token built from this view's registry id so the call can be routed back
 * to this instance. Kotlin strings passed to native code are converted to native strings and
 * destroyed in finally blocks after the call. Cleanup goes through the NativeResource hooks: the
 * registry entry is removed in beforeDestroy, and destroy frees the handle.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.input.KeyEvent
import gg.quavitia.ultralight.input.MouseEvent
import gg.quavitia.ultralight.input.ScrollEvent
import gg.quavitia.ultralight.input.WindowsKeyEvent
import gg.quavitia.ultralight.internal.ViewCallbacks
import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.ulStringToKotlin
import gg.quavitia.ultralight.internal.raw.UlString
import gg.quavitia.ultralight.internal.raw.UlView
import gg.quavitia.ultralight.js.JSContext
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout

class View(handle: MemorySegment, owned: Boolean) : NativeResource(handle, owned) {

    /**
     * Adds this view to the shared ViewCallbacks registry while it is being constructed. token()
     * turns this id into the context pointer given to every native callback registration, and
     * beforeDestroy removes the entry.
     */
    private val callbackId: Long = ViewCallbacks.views.register(this)
    /**
     * Holds the kinds whose native callback is already registered. Setting a property again, or
     * setting it to null, only replaces the stored lambda; the native registration stays in place.
     */
    private val installedCallbacks = HashSet<String>()

    var onChangeTitle: ((String) -> Unit)? = null
        set(value) {
            field = value
            // For example, the first assignment to onChangeTitle adds "title" and registers the
            // native callback. Any later assignment skips the block and only updates the field.
            install("title") {
                UlView.ulViewSetChangeTitleCallback(ptr, ViewCallbacks.changeTitle, token())
            }
        }

    var onChangeUrl: ((String) -> Unit)? = null
        set(value) {
            field = value
            install("url") {
                UlView.ulViewSetChangeURLCallback(ptr, ViewCallbacks.changeUrl, token())
            }
        }

    var onChangeTooltip: ((String) -> Unit)? = null
        set(value) {
            field = value
            install("tooltip") {
                UlView.ulViewSetChangeTooltipCallback(ptr, ViewCallbacks.changeTooltip, token())
            }
        }

    var onChangeCursor: ((Cursor) -> Unit)? = null
        set(value) {
            field = value
            install("cursor") {
                UlView.ulViewSetChangeCursorCallback(ptr, ViewCallbacks.changeCursor, token())
            }
        }

    var onAddConsoleMessage: ((ConsoleMessage) -> Unit)? = null
        set(value) {
            field = value
            install("console") {
                UlView.ulViewSetAddConsoleMessageCallback(ptr, ViewCallbacks.addConsoleMessage, token())
            }
        }

    /**
     * The lambda returns a View, or null, and ViewCallbacks.createChildView hands that result back
     * to native code.
     */
    var onCreateChildView: ((ChildViewRequest) -> View?)? = null
        set(value) {
            field = value
            install("childView") {
                UlView.ulViewSetCreateChildViewCallback(ptr, ViewCallbacks.createChildView, token())
            }
        }

    var onCreateInspectorView: ((InspectorViewRequest) -> View?)? = null
        set(value) {
            field = value
            install("inspectorView") {
                UlView.ulViewSetCreateInspectorViewCallback(ptr, ViewCallbacks.createInspectorView, token())
            }
        }

    var onBeginLoading: ((FrameEvent) -> Unit)? = null
        set(value) {
            field = value
            install("beginLoading") {
                UlView.ulViewSetBeginLoadingCallback(ptr, ViewCallbacks.beginLoading, token())
            }
        }

    var onFinishLoading: ((FrameEvent) -> Unit)? = null
        set(value) {
            field = value
            install("finishLoading") {
                UlView.ulViewSetFinishLoadingCallback(ptr, ViewCallbacks.finishLoading, token())
            }
        }

    var onFailLoading: ((FrameLoadFailure) -> Unit)? = null
        set(value) {
            field = value
            install("failLoading") {
                UlView.ulViewSetFailLoadingCallback(ptr, ViewCallbacks.failLoading, token())
            }
        }

    var onWindowObjectReady: ((FrameEvent) -> Unit)? = null
        set(value) {
            field = value
            install("windowObjectReady") {
                UlView.ulViewSetWindowObjectReadyCallback(ptr, ViewCallbacks.windowObjectReady, token())
            }
        }

    var onDomReady: ((FrameEvent) -> Unit)? = null
        set(value) {
            field = value
            install("domReady") {
                UlView.ulViewSetDOMReadyCallback(ptr, ViewCallbacks.domReady, token())
            }
        }

    var onUpdateHistory: (() -> Unit)? = null
        set(value) {
            field = value
            install("updateHistory") {
                UlView.ulViewSetUpdateHistoryCallback(ptr, ViewCallbacks.updateHistory, token())
            }
        }

    /**
     * The native string returned by ulViewGetURL is converted with ulStringToKotlin; getTitle does
     * the same.
     */
    fun getUrl(): String = ulStringToKotlin(UlView.ulViewGetURL(ptr))

    fun getTitle(): String = ulStringToKotlin(UlView.ulViewGetTitle(ptr))

    fun getWidth(): Int = ptr.let(UlView::ulViewGetWidth)

    fun getHeight(): Int = ptr.let(UlView::ulViewGetHeight)

    fun getDisplayId(): Int = ptr.let(UlView::ulViewGetDisplayId)

    /**
     * The trailing let { } discards the pointer returned by also, so this setter returns Unit.
     * setDeviceScale and setNeedsPaint use the same pattern.
     */
    fun setDisplayId(value: Int) = ptr.also { UlView.ulViewSetDisplayId(it, value) }.let { }

    fun getDeviceScale(): Double = ptr.let(UlView::ulViewGetDeviceScale)

    fun setDeviceScale(value: Double) = ptr.also { UlView.ulViewSetDeviceScale(it, value) }.let { }

    fun isAccelerated(): Boolean = ptr.let(UlView::ulViewIsAccelerated)

    fun isTransparent(): Boolean = ptr.let(UlView::ulViewIsTransparent)

    fun isLoading(): Boolean = ptr.let(UlView::ulViewIsLoading)

    fun getRenderTarget(): RenderTarget =
        Arena.ofConfined().use { arena -> RenderTarget.read(UlView.ulViewGetRenderTarget(arena, ptr)) }

    /**
     * A NULL native pointer becomes a null Kotlin result instead of a Surface wrapping address
     * zero.
     */
    fun getSurface(): Surface? = ptr.let(UlView::ulViewGetSurface).takeUnless(MemorySegment::isNull)?.let(::Surface)

    fun loadHtml(html: String) {
        // The native string is destroyed in finally, so it is freed even if the load call throws.
        // loadUrl follows the same steps.
        val string = html.newUlString()
        try {
            UlView.ulViewLoadHTML(ptr, string)
        } finally {
            UlString.ulDestroyString(string)
        }
    }

    fun loadUrl(url: String) {
        val string = url.newUlString()
        try {
            UlView.ulViewLoadURL(ptr, string)
        } finally {
            UlString.ulDestroyString(string)
        }
    }

    fun resize(width: Int, height: Int) {
        UlView.ulViewResize(ptr, width, height)
    }

    fun evaluateScript(script: String): ScriptResult =
        Arena.ofConfined().use { arena ->
            val exceptionOut = arena.allocate(ValueLayout.ADDRESS).apply { set(ValueLayout.ADDRESS, 0L, MemorySegment.NULL) }
            val js = script.newUlString()
            try {
                val result = ulStringToKotlin(UlView.ulViewEvaluateScript(ptr, js, exceptionOut))
                // An empty exception string means the script ran without error
                val exception = ulStringToKotlin(exceptionOut.get(ValueLayout.ADDRESS, 0L)).takeIf(String::isNotEmpty)
                // If the exception string is empty, exception becomes null and the ScriptResult
                // carries only the converted result.
                ScriptResult(result, exception)
            } finally {
                UlString.ulDestroyString(js)
            }
        }

    fun <R> withJsContext(block: (JSContext) -> R): R {
        // Lock and unlock are paired by the finally block. The JSContext passed to block must not
        // be kept or used after block returns, because the context is unlocked by then.
        val context = UlView.ulViewLockJSContext(ptr)
        return try {
            block(JSContext(context))
        } finally {
            UlView.ulViewUnlockJSContext(ptr)
        }
    }

    val canGoBack: Boolean
        get() = ptr.let(UlView::ulViewCanGoBack)

    val canGoForward: Boolean
        get() = ptr.let(UlView::ulViewCanGoForward)

    fun goBack() {
        UlView.ulViewGoBack(ptr)
    }

    fun goForward() {
        UlView.ulViewGoForward(ptr)
    }

    fun goToHistoryOffset(offset: Int) {
        UlView.ulViewGoToHistoryOffset(ptr, offset)
    }

    fun reload() {
        UlView.ulViewReload(ptr)
    }

    fun stop() {
        UlView.ulViewStop(ptr)
    }

    fun focus() {
        UlView.ulViewFocus(ptr)
    }

    fun unfocus() {
        UlView.ulViewUnfocus(ptr)
    }

    val hasFocus: Boolean
        get() = ptr.let(UlView::ulViewHasFocus)

    val hasInputFocus: Boolean
        get() = ptr.let(UlView::ulViewHasInputFocus)

    fun fireKeyEvent(event: KeyEvent) {
        // The native call runs inside withNative's lambda, so it receives the native form while
        // that form is in scope.
        event.withNative { UlView.ulViewFireKeyEvent(ptr, it) }
    }

    /**
     * This overload builds a different native form but ends in the same ulViewFireKeyEvent call.
     */
    fun fireKeyEvent(event: WindowsKeyEvent) {
        event.withNative { UlView.ulViewFireKeyEvent(ptr, it) }
    }

    fun fireMouseEvent(event: MouseEvent) {
        event.withNative { UlView.ulViewFireMouseEvent(ptr, it) }
    }

    fun fireScrollEvent(event: ScrollEvent) {
        event.withNative { UlView.ulViewFireScrollEvent(ptr, it) }
    }

    fun getNeedsPaint(): Boolean = ptr.let(UlView::ulViewGetNeedsPaint)

    fun setNeedsPaint(value: Boolean) = ptr.also { UlView.ulViewSetNeedsPaint(it, value) }.let { }

    fun createLocalInspectorView() {
        UlView.ulViewCreateLocalInspectorView(ptr)
    }

    /**
     * Every registration of this view gets the same token, because it is derived only from
     * callbackId.
     */
    private fun token(): MemorySegment = ViewCallbacks.views.token(callbackId)

    // Registers the native callback only the first time a given kind is set
    private inline fun install(kind: String, register: () -> Unit) {
        // HashSet.add returns false for a kind already present, so register runs at most once per
        // kind for each view.
        if (installedCallbacks.add(kind)) {
            register()
        }
    }

    override fun beforeDestroy() {
        // Removes the entry created at construction, so the registry no longer refers to this
        // view.
        ViewCallbacks.views.remove(callbackId)
    }

    override fun destroy(handle: MemorySegment) {
        // Frees the native view through the handle passed in by NativeResource.
        UlView.ulDestroyView(handle)
    }
}
