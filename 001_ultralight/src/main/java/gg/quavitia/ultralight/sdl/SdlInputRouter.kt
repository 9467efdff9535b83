/*
 * Routes SDL input events to a stack of layered targets. Each pointer entry point converts window
 * units to pixels, picks the captured target or else the topmost visible target under the pointer,
 * updates hover, and then fires the event in coordinates relative to that target. Key and text
 * input go only to the focused target, and only while the window has focus and that target is
 * visible. Capture starts on the first button down and ends when the last held button is released,
 * when window focus is lost, or when the target is removed or hidden. With smoothScrolling set,
 * wheel deltas build up in per-target scrollers that advanceScroll drains each frame.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.input.MouseButton
import gg.quavitia.ultralight.input.MouseEvent
import gg.quavitia.ultralight.input.MouseEventType
import gg.quavitia.ultralight.input.ScrollEvent
import gg.quavitia.ultralight.input.ScrollEventType

/**
 * Routes SDL pointer/keyboard/text input to the right [SdlInputTarget]. It hit-tests the pointer
 * against the layered targets (the last one added wins on top) and keeps one target focused for
 * keyboard and text input. A target under a pressed mouse button stays captured until every button
 * is released.
 *
 * Coordinates are SDL window units, scaled to pixels by [pixelScale]. The mapping from SDL values to
 * Ultralight events is done by [SdlInputTranslator]. Call [advanceScroll] once per frame when
 * [smoothScrolling] is set.
 */
class SdlInputRouter {
  /**
   * Bottom-to-top order; hitTest walks it in reverse, so the target added last wins where targets
   * overlap. add keeps it free of duplicates.
   */
  private val stack = ArrayList<SdlInputTarget>()
  /**
   * Buttons currently down on the captured target, with no duplicates. The first one is reported
   * as the button in MOUSE_MOVED events, and capture ends when this list becomes empty.
   */
  private val heldButtons = ArrayList<MouseButton>()

  /**
   * Starts true. It gates sink focus()/unfocus() calls and all keyboard routing.
   */
  private var windowHasFocus = true
  /**
   * False after mouseLeft until the next motion or button event, so refreshHover then ignores the
   * stale pointerX/pointerY.
   */
  private var hasPointer = false
  /**
   * The last pointer position in pixels, used by refreshHover and by the synthesized MOUSE_UP
   * events in releaseHeldButtons.
   */
  private var pointerX = 0
  private var pointerY = 0

  /** `window pixels per mouse unit` ([SdlInputTranslator.toPixels]). */
  var pixelScale: Float = 1f

  /** Wheel tick → pixels ([SdlInputTranslator.scrollEvent]). */
  var wheelPixelsPerTick: Float = SdlInputTranslator.DEFAULT_PIXELS_PER_WHEEL_TICK

  /**
   * Eased wheel scrolling options; null scrolls instantly. Setting it to null also drops any pending
   * eased motion. Off by default.
   */
  var smoothScrolling: SdlSmoothScrollOptions? = null
    set(value) {
      field = value
      // Dropping the scrollers leaves advanceScroll nothing to fire, so no eased motion continues
      // after smoothing is turned off.
      if (value == null) scrollers.clear()
    }

  /**
   * One scroller per target with pending eased motion, stepped in insertion order. Each keeps the
   * options it was created with, so a later non-null smoothScrolling only affects scrollers
   * created afterwards.
   */
  private val scrollers = LinkedHashMap<SdlInputTarget, SdlSmoothScroller>()

  var focused: SdlInputTarget? = null
    private set
  var hovered: SdlInputTarget? = null
    private set

  /** Target receiving mouse events while any mouse button is held down (drag capture). */
  var captured: SdlInputTarget? = null
    private set

  /** Fired when the keyboard-focused target changes (sinks are already notified if the window has focus). */
  var onFocusChanged: ((SdlInputTarget?) -> Unit)? = null

  /** Fired when the pointer-hovered target changes (the previous one already got a `MOUSE_MOVED` to -1, -1). */
  var onHoverChanged: ((SdlInputTarget?) -> Unit)? = null

  /** The layered targets, bottom-to-top. */
  val targets: List<SdlInputTarget>
    get() = stack

  /** Appends [target]: added later ⇒ drawn/hit-tested above the existing ones. */
  fun add(target: SdlInputTarget) {
    // Throws IllegalArgumentException for a duplicate, which keeps the stack and hit-testing
    // unambiguous.
    require(!stack.contains(target)) { "The target has already been added" }
    stack.add(target)
    // The new top target may now lie under a resting pointer.
    refreshHover()
  }

  /** Removes [target], clearing focus/capture/hover if it held them. */
  fun remove(target: SdlInputTarget) {
    // A target that was never added is ignored without an error.
    if (!stack.remove(target)) return
    if (focused == target) focus(null)
    // releaseCapture clears the held buttons without sending MOUSE_UP to the removed target.
    if (captured == target) releaseCapture()
    scrollers.remove(target)
    refreshHover()
  }

  /** The topmost visible target whose rect contains pixel ([pixelX], [pixelY]), or null. */
  fun hitTest(pixelX: Int, pixelY: Int): SdlInputTarget? =
      stack.asReversed().firstOrNull { !it.isHidden && pixelX in it.x until (it.x + it.width) &&
          pixelY in it.y until (it.y + it.height) }

  /** Gives [target] keyboard focus, or clears it for null. */
  fun focus(target: SdlInputTarget?) {
    // Throws for a target outside the stack; null always passes.
    require(target == null || target in stack) { "The target has not been added" }
    // Re-focusing the same target neither notifies sinks nor fires the callback.
    if (target == focused) return
    val previous = focused
    focused = target
    // While the window is unfocused, only the field and the callback change; the sink is told
    // later by windowFocusChanged(true).
    if (windowHasFocus) {
      previous?.sink?.unfocus()
      target?.sink?.focus()
    }
    onFocusChanged?.invoke(target)
  }

  /**
   * [target]'s state changed (visibility or bounds): drop focus and capture if it is now hidden,
   * then re-resolve hover and deliver the implied leave.
   */
  fun targetChanged(target: SdlInputTarget) {
    // A target that is still visible keeps its focus and capture; only its hover is re-resolved.
    if (target.isHidden) {
      if (focused == target) focus(null)
      if (captured == target) releaseCapture()
    }
    refreshHover()
  }

  /**
   * Re-resolve hover from the last known pointer and deliver the implied leave — call when the
   * view or layout moves under a resting cursor, since no SDL motion event accompanies that.
   * A drag keeps its captured hover.
   */
  fun refreshHover() {
    // With no pointer and no capture, hover becomes null, and the previous target gets a leave
    // event.
    val target = when {
      !hasPointer -> captured
      else -> captured ?: hitTest(pointerX, pointerY)
    }
    updateHover(target)
  }

  /** `SDL_MOUSEMOTION`: moves over the captured target if any, else the hit-tested one; @return whether consumed. */
  fun mouseMotion(x: Float, y: Float): Boolean {
    // For example, x = 10.4 at pixelScale 2 gives 20.8, which rounds to 21.
    val ux = SdlInputTranslator.toPixels(x, pixelScale)
    val uy = SdlInputTranslator.toPixels(y, pixelScale)
    hasPointer = true
    pointerX = ux
    pointerY = uy
    // The captured target wins even when the pointer is outside its rect, so a drag keeps reaching
    // it, possibly with negative or out-of-bounds local coordinates.
    val target = captured ?: hitTest(ux, uy)
    updateHover(target)
    if (target == null) return false
    // Coordinates are relative to the target's origin: a pointer at (150, 80) over a target at
    // (100, 50) gives (50, 30).
    target.sink.fireMouseEvent(MouseEvent(MouseEventType.MOUSE_MOVED, ux - target.x, uy - target.y,
        heldButtons.firstOrNull() ?: MouseButton.NONE))
    return true
  }

  /** `SDL_MOUSEBUTTONDOWN`/`UP`: focus-on-click and drag-capture for [x]/[y]; @return whether consumed. */
  fun mouseButton(button: Int, down: Boolean, x: Float, y: Float): Boolean {
    // Unmapped buttons return false before the pointer state is touched.
    val mapped = SdlInputTranslator.mouseButton(button) ?: return false
    val ux = SdlInputTranslator.toPixels(x, pixelScale)
    val uy = SdlInputTranslator.toPixels(y, pixelScale)
    hasPointer = true
    pointerX = ux
    pointerY = uy
    return if (down) buttonDown(mapped, ux, uy) else buttonUp(mapped, ux, uy)
  }

  /**
   * `SDL_MOUSEWHEEL`: feed the event's wheel axes plus its pointer position ([mouseX]/[mouseY]).
   * The wheel goes to the captured target if any, else to the target under the pointer; with
   * [smoothScrolling] set it is queued for [advanceScroll]. @return whether consumed.
   */
  fun mouseWheel(x: Float, y: Float, flipped: Boolean, mouseX: Float, mouseY: Float): Boolean {
    val ux = SdlInputTranslator.toPixels(mouseX, pixelScale)
    val uy = SdlInputTranslator.toPixels(mouseY, pixelScale)
    val options = smoothScrolling
    if (options == null) {
      // Null when both axes round to zero; for example 0.004 ticks × 100 gives 0.4, which rounds
      // to 0, so the event is not consumed.
      val event = SdlInputTranslator.scrollEvent(x, y, flipped, wheelPixelsPerTick) ?: return false
      // The wheel path hit-tests at the event's position but leaves pointerX, pointerY and hover
      // unchanged.
      val target = captured ?: hitTest(ux, uy) ?: return false
      target.sink.fireScrollEvent(event)
      return true
    }
    val (dx, dy) = SdlInputTranslator.scrollDelta(x, y, flipped, wheelPixelsPerTick)
    // Zero deltas are rejected early so that no idle scroller is created.
    if (dx == 0f && dy == 0f) return false
    val target = captured ?: hitTest(ux, uy) ?: return false
    // Deltas for the same target add up in its existing scroller.
    scrollers.getOrPut(target) { SdlSmoothScroller(options) }.add(dx, dy)
    return true
  }

  /** Integrates eased wheel motion by [deltaSeconds] (see [smoothScrolling]) — call once per frame. */
  fun advanceScroll(deltaSeconds: Double) {
    if (scrollers.isEmpty()) return
    // An explicit iterator lets finished entries be removed during the loop.
    val iterator = scrollers.iterator()
    while (iterator.hasNext()) {
      val (target, scroller) = iterator.next()
      // The scroller truncates steps toward zero, so 2.9 fires as 2. A hidden target's scroller
      // still advances, but its sink receives nothing.
      scroller.step(deltaSeconds)?.let { (stepX, stepY) ->
        if (!target.isHidden) target.sink.fireScrollEvent(
            ScrollEvent(ScrollEventType.SCROLL_BY_PIXEL, stepX, stepY))
      }
      // A scroller is kept until it reports inactive, even across frames that emit no step.
      if (!scroller.isActive) iterator.remove()
    }
  }

  /** Pointer left the window: hover falls back to the captured target, if any. */
  fun mouseLeft() {
    // The position is kept but ignored until the pointer returns.
    hasPointer = false
    updateHover(captured)
  }

  /** `SDL_KEYDOWN`/`SDL_KEYUP`: [keycode] is `event.key.keysym.sym`, [scancode] `.scancode`, [keymod] `.mod`. */
  fun key(down: Boolean, keycode: Int, scancode: Int, keymod: Int, repeat: Boolean): Boolean {
    // Returns false when nothing is focused, the window is unfocused, or the focused target is
    // hidden.
    val target = keyboardTarget() ?: return false
    // Enter key-down yields two events, RAW_KEY_DOWN then CHAR; other keys yield one.
    for (event in SdlInputTranslator.keyEvents(down, keycode, scancode, keymod, repeat))
      target.sink.fireKeyEvent(event)
    return true
  }

  /**
   * `SDL_TEXTINPUT`: pass `event.text.text`. Only consumed when a visible target has keyboard focus
   * and the window is focused.
   */
  fun textInput(text: String): Boolean {
    // Text made only of control characters still returns true, although no events are fired.
    val target = keyboardTarget() ?: return false
    for (event in SdlInputTranslator.textEvents(text)) target.sink.fireKeyEvent(event)
    return true
  }

  /**
   * `SDL_WINDOWEVENT` `FOCUS_GAINED`/`FOCUS_LOST`. On loss, held buttons are released and the focused
   * target's sink is unfocused; on regain it is focused again.
   */
  fun windowFocusChanged(hasFocus: Boolean) {
    // A repeated state is ignored, so sinks are never notified twice.
    if (hasFocus == windowHasFocus) return
    windowHasFocus = hasFocus
    if (hasFocus) {
      focused?.sink?.focus()
    } else {
      // Buttons are released first, so the target gets its MOUSE_UP events before it is unfocused.
      releaseHeldButtons()
      focused?.sink?.unfocus()
    }
  }

  // ---- internals ----

  private fun keyboardTarget(): SdlInputTarget? =
      focused?.takeIf { windowHasFocus && !it.isHidden }

  /**
   * Only the first button of a press does hit-test, hover, focus and capture; further buttons join
   * the existing capture without re-focusing. A click on empty space clears focus and returns
   * false.
   */
  private fun buttonDown(button: MouseButton, ux: Int, uy: Int): Boolean {
    // Continue a drag/click already captured under another button.
    var target = captured
    if (target == null) {
      target = hitTest(ux, uy)
      updateHover(target)
      focus(target)
      captured = target
    }
    if (target == null) return false
    // A repeated down for a button that is already held still fires MOUSE_DOWN but is recorded
    // once.
    if (button !in heldButtons) heldButtons.add(button)
    target.sink.fireMouseEvent(MouseEvent(MouseEventType.MOUSE_DOWN, ux - target.x, uy - target.y, button))
    return true
  }

  private fun buttonUp(button: MouseButton, ux: Int, uy: Int): Boolean {
    // A button up with no capture is not consumed.
    val target = captured ?: return false
    // A button that the router never saw go down is ignored.
    if (!heldButtons.remove(button)) return false
    target.sink.fireMouseEvent(MouseEvent(MouseEventType.MOUSE_UP, ux - target.x, uy - target.y, button))
    // For example, left down, right down, then left up keeps capture; the following right up ends
    // it.
    if (heldButtons.isEmpty()) {
      captured = null
      // Hover moves back to whatever is under the pointer once the drag ends.
      refreshHover()
    }
    return true
  }

  private fun releaseHeldButtons() {
    val target = captured ?: return
    // Iterates a copy of the held buttons, fired at the last known pointer position.
    for (button in heldButtons.toList())
      target.sink.fireMouseEvent(MouseEvent(MouseEventType.MOUSE_UP, pointerX - target.x, pointerY - target.y, button))
    releaseCapture()
  }

  /**
   * Sends no MOUSE_UP itself; callers that need those events fire them first.
   */
  private fun releaseCapture() {
    heldButtons.clear()
    captured = null
    refreshHover()
  }

  private fun updateHover(target: SdlInputTarget?) {
    val previous = hovered
    if (target == previous) return
    hovered = target
    // A previous target that was removed or is hidden gets no leave event.
    if (previous != null && previous in stack && !previous.isHidden)
      // (-1, -1) places the pointer outside the view, which serves as the leave.
      previous.sink.fireMouseEvent(MouseEvent(MouseEventType.MOUSE_MOVED, -1, -1))
    // The callback runs after the leave event has been delivered.
    onHoverChanged?.invoke(target)
  }
}
