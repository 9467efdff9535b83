/*
 * Forwards keyboard, text, mouse and focus events for one window id to the router and returns the
 * router's answer. Events for other windows, and event types not listed, return false without
 * calling the router.
 */
package gg.quavitia.ultralight.sdl

import org.lwjgl.sdl.SDLEvents.*
import org.lwjgl.sdl.SDLMouse.SDL_MOUSEWHEEL_FLIPPED
import org.lwjgl.sdl.SDL_Event

/** Translates SDL events for one window into [SdlInputRouter] calls. */
class SdlEventDispatcher(private val router: SdlInputRouter) {
    /** Translates a polled event on [windowId]. Returns whether the router consumed the event. */
    fun dispatch(event: SDL_Event, windowId: Int): Boolean = when (event.type()) {
        // Focus changes reach the router but are always reported as not consumed.
        SDL_EVENT_WINDOW_FOCUS_GAINED, SDL_EVENT_WINDOW_FOCUS_LOST -> {
            if (event.window().windowID() == windowId)
                router.windowFocusChanged(event.type() == SDL_EVENT_WINDOW_FOCUS_GAINED)
            false
        }

        SDL_EVENT_KEY_DOWN, SDL_EVENT_KEY_UP -> {
            val key = event.key()
            // The && short-circuits, so keys for other windows never reach the router; only the
            // low 16 bits of the modifier mask are passed on.
            key.windowID() == windowId &&
                    router.key(key.down(), key.key(), key.scancode(), (key.mod().toInt() and 0xFFFF), key.repeat())
        }

        SDL_EVENT_TEXT_INPUT -> {
            val text = event.text()
            // A null text string is passed as empty instead of skipping the router call.
            text.windowID() == windowId && router.textInput(text.textString() ?: "")
        }

        SDL_EVENT_MOUSE_MOTION -> {
            val motion = event.motion()
            motion.windowID() == windowId && router.mouseMotion(motion.x(), motion.y())
        }

        SDL_EVENT_MOUSE_BUTTON_DOWN, SDL_EVENT_MOUSE_BUTTON_UP -> {
            val button = event.button()
            // The button index is masked as an unsigned byte, so it is never negative.
            button.windowID() == windowId &&
                    router.mouseButton(button.button().toInt() and 0xFF, button.down(), button.x(), button.y())
        }

        SDL_EVENT_MOUSE_WHEEL -> {
            val wheel = event.wheel()
            // The Boolean is true only when SDL reports the wheel direction as flipped; the
            // pointer position is passed alongside.
            wheel.windowID() == windowId && router.mouseWheel(
                wheel.x(), wheel.y(), wheel.direction() == SDL_MOUSEWHEEL_FLIPPED,
                wheel.mouse_x(), wheel.mouse_y()
            )
        }

        // Leaving the window is forwarded but never consumed.
        SDL_EVENT_WINDOW_MOUSE_LEAVE -> {
            if (event.window().windowID() == windowId) router.mouseLeft()
            false
        }

        else -> false
    }
}
