/*
 * Builds native upcall stubs for Ultralight view events and routes each native call to the
 * listener on the matching View. Each stub is created on first read through Upcalls.stub, naming a
 * static handler in this object by string and pairing it with a FunctionDescriptor that must match
 * that handler's parameters in order. When a handler runs, dispatch or dispatchDefault looks up
 * the View in views by the userData pointer, the handler turns native strings and int codes into
 * Kotlin values, and the View's optional listener is called. Events whose userData is not in
 * views, or whose listener is unset, do nothing, and the two view-creation handlers then return a
 * null pointer.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.ChildViewRequest
import gg.quavitia.ultralight.ConsoleMessage
import gg.quavitia.ultralight.Cursor
import gg.quavitia.ultralight.FrameEvent
import gg.quavitia.ultralight.FrameLoadFailure
import gg.quavitia.ultralight.InspectorViewRequest
import gg.quavitia.ultralight.IntRect
import gg.quavitia.ultralight.MessageLevel
import gg.quavitia.ultralight.MessageSource
import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.View

import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.invoke.MethodHandles

import kotlin.jvm.JvmStatic

/**
 * Registry + Java-managed callbacks for [View].
 *
 * Ultralight hands an opaque `userData` pointer back with every callback. It carries a [HandleTable]
 * key, so a single static handler per event can find the right [View] and forward to its listener.
 */
internal object ViewCallbacks {
  /**
   * Looked up by the userData pointer on every callback; a View absent from this table has all its
   * events dropped, so it must be registered before native code can fire callbacks for it.
   */
  val views = HandleTable<View>()

  /**
   * Handlers are bound by the string names passed to stub below, so renaming a handler without
   * changing its string breaks binding when that stub is first read.
   */
  private val lookup = MethodHandles.lookup()

  // String-reporting callbacks share the shape (userData, caller, ULString) -> void; frame events
  // share (userData, caller, frameId, isMainFrame, url) -> void.
  private val stringCallback: FunctionDescriptor =
    FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ADDRESS)
  /**
   * Shared by onBeginLoading, onFinishLoading, onWindowObjectReady and onDomReady, whose
   * parameters are frameId as Long, isMainFrame as Boolean and the url pointer.
   */
  private val frameCallback: FunctionDescriptor =
    FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_BOOLEAN, ADDRESS)

  private fun stub(name: String, descriptor: FunctionDescriptor): MemorySegment =
    Upcalls.stub(lookup, ViewCallbacks::class.java, name, descriptor)

  // -- lazily bound upcall stubs, one per callback -----------------------------------------------

  val changeTitle: MemorySegment by lazy { stub("onChangeTitle", stringCallback) }
  /**
   * Each stub is built lazily, so its handler and descriptor are checked only when the property is
   * first read.
   */
  val changeUrl: MemorySegment by lazy { stub("onChangeUrl", stringCallback) }
  val changeTooltip: MemorySegment by lazy { stub("onChangeTooltip", stringCallback) }
  /**
   * The third argument is a raw int cursor code that onChangeCursor decodes itself.
   */
  val changeCursor: MemorySegment by lazy {
    stub("onChangeCursor", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ValueLayout.JAVA_INT))
  }
  /**
   * The order is source and level codes, message string, line and column, then the sourceId
   * string, matching onAddConsoleMessage.
   */
  val addConsoleMessage: MemorySegment by lazy {
    stub(
      "onAddConsoleMessage",
      FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
        ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS),
    )
  }
  /**
   * Returns a pointer, the handle of the created view; the trailing struct layout arrives in the
   * handler as a MemorySegment that IntRect.read decodes.
   */
  val createChildView: MemorySegment by lazy {
    stub(
      "onCreateChildView",
      FunctionDescriptor.of(
        ADDRESS,
        ADDRESS, ADDRESS, ADDRESS, ADDRESS, ValueLayout.JAVA_BOOLEAN, Layouts.INT_RECT,
      ),
    )
  }
  /**
   * Also returns a view pointer; its arguments are the isLocal flag and the inspected URL string.
   */
  val createInspectorView: MemorySegment by lazy {
    stub(
      "onCreateInspectorView",
      FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, ValueLayout.JAVA_BOOLEAN, ADDRESS),
    )
  }
  val beginLoading: MemorySegment by lazy { stub("onBeginLoading", frameCallback) }
  val finishLoading: MemorySegment by lazy { stub("onFinishLoading", frameCallback) }
  /**
   * Same leading parameters as frameCallback, plus two more strings and an int error code.
   */
  val failLoading: MemorySegment by lazy {
    stub(
      "onFailLoading",
      // void(void* user_data, ULView caller, unsigned long long frame_id, bool is_main_frame,
      //      ULString url, ULString description, ULString error_domain, int error_code)
      FunctionDescriptor.ofVoid(
        ADDRESS, ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_BOOLEAN,
        ADDRESS, ADDRESS, ADDRESS, ValueLayout.JAVA_INT,
      ),
    )
  }
  val windowObjectReady: MemorySegment by lazy { stub("onWindowObjectReady", frameCallback) }
  val domReady: MemorySegment by lazy { stub("onDomReady", frameCallback) }
  /**
   * Carries no payload beyond userData and the calling view.
   */
  val updateHistory: MemorySegment by lazy {
    stub("onUpdateHistory", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS))
  }

  // -- Java-managed callbacks (invoked by Ultralight; each must never throw) ----------------------

  @JvmStatic
  fun onChangeTitle(userData: MemorySegment, caller: MemorySegment, title: MemorySegment) =
    dispatch(userData) { it.onChangeTitle?.invoke(ulStringToKotlin(title)) }

  @JvmStatic
  fun onChangeUrl(userData: MemorySegment, caller: MemorySegment, url: MemorySegment) =
    dispatch(userData) { it.onChangeUrl?.invoke(ulStringToKotlin(url)) }

  @JvmStatic
  fun onChangeTooltip(userData: MemorySegment, caller: MemorySegment, tooltip: MemorySegment) =
    dispatch(userData) { it.onChangeTooltip?.invoke(ulStringToKotlin(tooltip)) }

  @JvmStatic
  fun onChangeCursor(userData: MemorySegment, caller: MemorySegment, cursor: Int) {
    val value = Cursor.fromValueOrNull(cursor) ?: return // unknown/out-of-range: ignore rather than crash FFM
    // The code is decoded before the lookup, so an unknown value returns without touching views.
    dispatch(userData) { it.onChangeCursor?.invoke(value) }
  }

  @JvmStatic
  fun onAddConsoleMessage(
    userData: MemorySegment,
    caller: MemorySegment,
    source: Int,
    level: Int,
    message: MemorySegment,
    lineNumber: Int,
    columnNumber: Int,
    sourceId: MemorySegment,
  ) {
    // Unknown source or level codes fall back to OTHER and LOG, so the message is still delivered.
    dispatch(userData) {
      it.onAddConsoleMessage?.invoke(
        ConsoleMessage(
          source = MessageSource.fromValueOrNull(source) ?: MessageSource.OTHER,
          level = MessageLevel.fromValueOrNull(level) ?: MessageLevel.LOG,
          message = ulStringToKotlin(message),
          lineNumber = lineNumber,
          columnNumber = columnNumber,
          sourceId = ulStringToKotlin(sourceId),
        ),
      )
    }
  }

  /**
   * Returns the created View's native handle, or a null pointer when the view is not registered,
   * no listener is set, the listener returns null, or anything throws.
   */
  @JvmStatic
  fun onCreateChildView(
    userData: MemorySegment,
    caller: MemorySegment,
    openerUrl: MemorySegment,
    targetUrl: MemorySegment,
    isPopup: Boolean,
    popupRect: MemorySegment,
  ): MemorySegment = dispatchDefault(userData, MemorySegment.NULL) { view ->
    val listener = view.onCreateChildView ?: return@dispatchDefault MemorySegment.NULL
    // The strings and rect are read only once a listener exists, so nothing is converted when
    // there is none.
    val request = ChildViewRequest(
      openerUrl = ulStringToKotlin(openerUrl),
      targetUrl = ulStringToKotlin(targetUrl),
      isPopup = isPopup,
      popupRect = IntRect.read(popupRect),
    )
    listener.invoke(request)?.nativeHandle ?: MemorySegment.NULL
  }

  @JvmStatic
  fun onCreateInspectorView(
    userData: MemorySegment,
    caller: MemorySegment,
    isLocal: Boolean,
    inspectedUrl: MemorySegment,
  ): MemorySegment = dispatchDefault(userData, MemorySegment.NULL) { view ->
    val listener = view.onCreateInspectorView ?: return@dispatchDefault MemorySegment.NULL
    // Follows the same null-pointer fallbacks as onCreateChildView.
    listener.invoke(InspectorViewRequest(isLocal, ulStringToKotlin(inspectedUrl)))?.nativeHandle ?: MemorySegment.NULL
  }

  /**
   * The frame event handlers all build a FrameEvent from frameId, isMainFrame and the converted
   * url.
   */
  @JvmStatic
  fun onBeginLoading(userData: MemorySegment, caller: MemorySegment, frameId: Long, isMainFrame: Boolean, url: MemorySegment) =
    dispatch(userData) { it.onBeginLoading?.invoke(FrameEvent(frameId, isMainFrame, ulStringToKotlin(url))) }

  @JvmStatic
  fun onFinishLoading(userData: MemorySegment, caller: MemorySegment, frameId: Long, isMainFrame: Boolean, url: MemorySegment) =
    dispatch(userData) { it.onFinishLoading?.invoke(FrameEvent(frameId, isMainFrame, ulStringToKotlin(url))) }

  @JvmStatic
  fun onFailLoading(
    userData: MemorySegment,
    caller: MemorySegment,
    frameId: Long,
    isMainFrame: Boolean,
    url: MemorySegment,
    description: MemorySegment,
    errorDomain: MemorySegment,
    errorCode: Int,
  ) = dispatch(userData) {
    // The arguments follow the native order: url, description, error domain, then error code.
    it.onFailLoading?.invoke(
      FrameLoadFailure(frameId, isMainFrame, ulStringToKotlin(url), ulStringToKotlin(description), ulStringToKotlin(errorDomain), errorCode),
    )
  }

  @JvmStatic
  fun onWindowObjectReady(userData: MemorySegment, caller: MemorySegment, frameId: Long, isMainFrame: Boolean, url: MemorySegment) =
    dispatch(userData) { it.onWindowObjectReady?.invoke(FrameEvent(frameId, isMainFrame, ulStringToKotlin(url))) }

  @JvmStatic
  fun onDomReady(userData: MemorySegment, caller: MemorySegment, frameId: Long, isMainFrame: Boolean, url: MemorySegment) =
    dispatch(userData) { it.onDomReady?.invoke(FrameEvent(frameId, isMainFrame, ulStringToKotlin(url))) }

  /**
   * Fires with no data; the listener only learns that the history changed.
   */
  @JvmStatic fun onUpdateHistory(userData: MemorySegment, caller: MemorySegment) =
    dispatch(userData) { it.onUpdateHistory?.invoke() }

  // -- dispatch ------------------------------------------------------------------------------

  /**
   * Resolves the [View] for [userData] and runs [block], reporting any [Throwable] through
   * [Ultralight.reportUncaught] rather than letting it unwind into Ultralight's internals.
   */
  private inline fun dispatch(userData: MemorySegment, block: (View) -> Unit) {
    // The try also covers the table lookup, so an exception there is reported and not thrown back
    // into native code.
    try {
      // A pointer with no registered View ends the call silently.
      val view = views[userData] ?: return
      block(view)
    } catch (t: Throwable) {
      Ultralight.reportUncaught(t)
    }
  }

  /** [dispatch] for callbacks that must return a primitive or pointer; falls back to [default]. */
  private inline fun <R> dispatchDefault(userData: MemorySegment, default: R, block: (View) -> R): R {
    // The try is an expression, so both the lookup miss and the catch path produce a value of type
    // R.
    return try {
      // Here return exits dispatchDefault itself, handing default back to native code when the
      // view is unknown.
      val view = views[userData] ?: return default
      block(view)
    } catch (t: Throwable) {
      Ultralight.reportUncaught(t)
      // Returning default after reporting means native code always gets a value, a null pointer
      // for the creation callbacks.
      default
    }
  }
}
