/*
 * Connects SDL-side input routing to a single Ultralight View by passing every key, mouse, scroll
 * and focus call straight through, with no filtering or translation.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.View
import gg.quavitia.ultralight.input.KeyEvent
import gg.quavitia.ultralight.input.MouseEvent
import gg.quavitia.ultralight.input.ScrollEvent

/** Adapts an Ultralight [View] to [SdlInputSink] by forwarding each call to the view. */
class SdlViewInputSink(val view: View) : SdlInputSink {
    override fun fireKeyEvent(event: KeyEvent) = view.fireKeyEvent(event)
    override fun fireMouseEvent(event: MouseEvent) = view.fireMouseEvent(event)
    override fun fireScrollEvent(event: ScrollEvent) = view.fireScrollEvent(event)
    override fun focus() = view.focus()
    override fun unfocus() = view.unfocus()
}
