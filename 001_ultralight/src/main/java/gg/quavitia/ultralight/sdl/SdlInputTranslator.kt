/*
 * Converts raw SDL values into Ultralight input objects and keeps no state. Keys become one or two
 * key events, text becomes one CHAR event per codepoint, button numbers map to MouseButton, and
 * wheel ticks are scaled to pixels. The router calls it for every event and does all routing
 * itself.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.input.KeyEvent
import gg.quavitia.ultralight.input.KeyEventType
import gg.quavitia.ultralight.input.MouseButton
import gg.quavitia.ultralight.input.ScrollEvent
import gg.quavitia.ultralight.input.ScrollEventType
import org.lwjgl.sdl.SDLKeycode.SDL_KMOD_NUM
import org.lwjgl.sdl.SDLMouse.SDL_BUTTON_LEFT
import org.lwjgl.sdl.SDLMouse.SDL_BUTTON_MIDDLE
import org.lwjgl.sdl.SDLMouse.SDL_BUTTON_RIGHT

import kotlin.math.roundToInt

/**
 * SDL input values → `KeyEvent`/`MouseButton`/`ScrollEvent` — the pure, target-independent half of
 * the input pipeline. Routing policy (focus, capture, hover) is [SdlInputRouter]'s.
 */
object SdlInputTranslator {
  /** Default wheel-tick → pixels. */
  const val DEFAULT_PIXELS_PER_WHEEL_TICK = 100f

  /**
   * SDL key-down/up → Ultralight `KeyEvent`s: a `RAW_KEY_DOWN`/`KEY_UP` event, plus a synthesized
   * CHAR("\r") at Enter key-down.
   *
   * @param keycode `event.key.keysym.sym`
   * @param scancode `event.key.keysym.scancode`
   * @param keymod `event.key.keysym.mod`
   * @param repeat `event.key.repeat != 0u`
   */
  fun keyEvents(
      down: Boolean,
      keycode: Int,
      scancode: Int,
      keymod: Int,
      repeat: Boolean,
  ): List<KeyEvent> {
    // SDL_KMOD_NUM is set while num lock is on.
    val virtualKeyCode = SdlKeyMap.virtualKeyCode(keycode, scancode, (keymod and SDL_KMOD_NUM) != 0)
    val modifiers = SdlKeyMap.modifiers(keymod)
    val keypad = SdlKeyMap.isKeypad(scancode)
    // Only key-down carries the auto-repeat flag; key-up always reports false.
    val repeatFlag = down && repeat
    val key = KeyEvent(
        type = if (down) KeyEventType.RAW_KEY_DOWN else KeyEventType.KEY_UP,
        modifiers = modifiers,
        virtualKeyCode = virtualKeyCode,
        nativeKeyCode = scancode,
        isKeypad = keypad,
        isAutoRepeat = repeatFlag,
    )
    // The CHAR for Enter is added only on key-down and is matched by virtual key code 13 after
    // num-lock mapping. Key-up never adds a CHAR.
    if (down && virtualKeyCode == 13) {
      val char = KeyEvent(
          type = KeyEventType.CHAR,
          modifiers = modifiers,
          virtualKeyCode = 13,
          nativeKeyCode = scancode,
          text = "\r",
          unmodifiedText = "\r",
          isKeypad = keypad,
          isAutoRepeat = repeatFlag,
      )
      // RAW_KEY_DOWN comes before CHAR, so the key press is seen before its text.
      return listOf(key, char)
    }
    return listOf(key)
  }

  /**
   * SDL `TEXTINPUT` (`event.text.text`) → one `CHAR` `KeyEvent` per codepoint. ISO-control
   * characters are skipped.
   */
  fun textEvents(text: String): List<KeyEvent> {
    // The UTF-16 length is an upper bound on the number of events.
    val events = ArrayList<KeyEvent>(text.length)
    var index = 0
    while (index < text.length) {
      // Decode whole codepoints, not UTF-16 units, so a surrogate pair is one event.
      val codePoint = text.codePointAt(index) // returns the combined codepoint without advancing
      // Advances by one or two units: "a😀" is read at indices 0 and 1, and the loop ends at 3.
      index += Character.charCount(codePoint)
      // Tab, newline and carriage return are dropped here; Enter reaches the page through the CHAR
      // that keyEvents synthesizes instead.
      if (!Character.isISOControl(codePoint)) {
        val character = String(Character.toChars(codePoint))
        // Codepoints in the Basic Multilingual Plane use the codepoint as their virtual key code;
        // supplementary ones use 0.
        events.add(KeyEvent(
            type = KeyEventType.CHAR,
            virtualKeyCode = if (codePoint <= 0xFFFF) codePoint else 0,
            nativeKeyCode = 0,
            text = character,
            unmodifiedText = character,
        ))
      }
    }
    return events
  }

  /** `SDL_BUTTON_*` (1-based) → [MouseButton]; null for any other button. */
  fun mouseButton(sdlButton: Int): MouseButton? = when (sdlButton) {
    // SDL numbers left, middle and right as 1, 2 and 3; the X1/X2 buttons (4 and 5) map to null.
    SDL_BUTTON_LEFT -> MouseButton.LEFT
    SDL_BUTTON_MIDDLE -> MouseButton.MIDDLE
    SDL_BUTTON_RIGHT -> MouseButton.RIGHT
    else -> null
  }

  /**
   * Wheel axes (`event.wheel.x`/`.y`) → the delta in pixels, unrounded; [SdlInputRouter] accumulates
   * these for eased scrolling ([gg.quavitia.ultralight.sdl.SdlSmoothScrollOptions]).
   *
   * `flipped` is `event.wheel.direction == SDL_MOUSEWHEEL_FLIPPED` (natural scrolling).
   */
  fun scrollDelta(
      x: Float,
      y: Float,
      flipped: Boolean,
      pixelsPerTick: Float = DEFAULT_PIXELS_PER_WHEEL_TICK,
  ): Pair<Float, Float> {
    // Flipped negates the delta: y = 1.5 ticks at 100 px per tick gives -150 when flipped and 150
    // otherwise.
    val sign = if (flipped) -pixelsPerTick else pixelsPerTick
    return x * sign to y * sign
  }

  /**
   * Wheel axes → [ScrollEvent]: both axes rounded to whole pixels as one SCROLL_BY_PIXEL event.
   * null when both round to zero.
   */
  fun scrollEvent(
      x: Float,
      y: Float,
      flipped: Boolean,
      pixelsPerTick: Float = DEFAULT_PIXELS_PER_WHEEL_TICK,
  ): ScrollEvent? {
    val sign = if (flipped) -pixelsPerTick else pixelsPerTick
    // Each axis is rounded separately: y = 0.3 at 100 px per tick gives 30 pixels.
    val deltaX = (x * sign).roundToInt()
    val deltaY = (y * sign).roundToInt()
    if (deltaX == 0 && deltaY == 0) return null
    return ScrollEvent(ScrollEventType.SCROLL_BY_PIXEL, deltaX, deltaY)
  }

  /** Scales a window-unit coordinate by [scale] and rounds it to whole pixels. */
  fun toPixels(coordinate: Float, scale: Float): Int = (coordinate * scale).roundToInt()
}
