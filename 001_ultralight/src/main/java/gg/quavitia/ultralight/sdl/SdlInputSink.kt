package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.input.KeyEvent
import gg.quavitia.ultralight.input.MouseEvent
import gg.quavitia.ultralight.input.ScrollEvent

/**
 * The surface the input router delivers translated [KeyEvent]/[MouseEvent]/[ScrollEvent]s to.
 */
interface SdlInputSink {
  /** Called from [SdlInputRouter] for pointer motion, buttons and hover leave. */
  fun fireMouseEvent(event: MouseEvent)

  /** Called from [SdlInputRouter.mouseWheel] / [SdlInputRouter.advanceScroll]. */
  fun fireScrollEvent(event: ScrollEvent)

  /** Called from [SdlInputRouter.key] and [SdlInputRouter.textInput]. */
  fun fireKeyEvent(event: KeyEvent)

  /** The target gained keyboard focus. */
  fun focus()

  /** The target lost keyboard focus. */
  fun unfocus()
}
