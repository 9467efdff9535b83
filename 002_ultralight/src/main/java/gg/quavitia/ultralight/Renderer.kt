/*
 * Wraps a native renderer handle and forwards each call to the matching UlRenderer, UlSession or
 * UlView function together with that handle. Native strings needed for a call are created just for
 * that call with newUlString and released in a finally block. Configs and events are turned into
 * native form only inside withNative blocks. Objects it creates are wrapped as owned: the renderer
 * itself from create, sessions from createSession and views from createView. defaultSession is
 * wrapped as not owned. The documented loop is update followed by render.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.input.GamepadAxisEvent
import gg.quavitia.ultralight.input.GamepadButtonEvent
import gg.quavitia.ultralight.input.GamepadEvent
import gg.quavitia.ultralight.internal.newUlString
import gg.quavitia.ultralight.internal.raw.UlRenderer
import gg.quavitia.ultralight.internal.raw.UlSession
import gg.quavitia.ultralight.internal.raw.UlString
import gg.quavitia.ultralight.internal.raw.UlView
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/**
 * The Ultralight Renderer, create one instance of this to manage internal resources like timers,
 * Surfaces.
 */
public class Renderer internal constructor(
    handle: MemorySegment,
    owned: Boolean,
) : NativeResource(handle, owned) {

    /**
     * The default session for this renderer.
     */
    public val defaultSession: Session
        get() = Session(UlSession.ulDefaultSession(ptr), owned = false)

    /**
     * Create a private session.
     */
    public fun createSession(name: String, isPersistent: Boolean = false): Session {
        // The native string exists only for the duration of ulCreateSession. The finally below
        // destroys it even when creation throws, so it never outlives this call.
        val nameUl = newUlString(name)
        try {
            return Session(UlSession.ulCreateSession(ptr, isPersistent, nameUl), owned = true)
        } finally {
            UlString.ulDestroyString(nameUl)
        }
    }

    /**
     * Creates a new View with certain dimensions (viewport).
     */
    public fun createView(
        width: Int,
        height: Int,
        config: ViewConfig = ViewConfig(),
        session: Session? = null,
    ): View = config.withNative { nativeConfig ->
        val sessionPtr = session?.ptr ?: MemorySegment.NULL
        // The view is built inside the withNative block, while the native config is still
        // available. A null session is passed to the native call as MemorySegment.NULL.
        View(UlView.ulCreateView(ptr, width, height, nativeConfig, sessionPtr), true)
    }

    /**
     * Update timers and dispatch internal callbacks.
     */
    public fun update(): Unit = UlRenderer.ulUpdate(ptr)

    /**
     * Display 0 is refreshed when no id is given.
     */
    public fun refreshDisplay(displayId: Int = 0): Unit = UlRenderer.ulRefreshDisplay(ptr, displayId)

    /**
     * Render all active [View]s.
     *
     * This will cause any dirty [View]s to update and paint.
     *
     * This is usually called after you call [update].
     */
    public fun render(): Unit = UlRenderer.ulRender(ptr)

    /**
     * Attempt to release as much memory as possible.
     */
    public fun purgeMemory(): Unit = UlRenderer.ulPurgeMemory(ptr)

    /**
     * Print detailed memory usage statistics to the log.
     */
    public fun logMemoryUsage(): Unit = UlRenderer.ulLogMemoryUsage(ptr)

    /**
     * Start the remote inspector server.
     */
    public fun startRemoteInspectorServer(address: String, port: Int): Boolean = Arena.ofConfined().use { arena ->
        UlRenderer.ulStartRemoteInspectorServer(ptr, arena.allocateFrom(address), port.toShort())
    }

    /**
     * Set the gamepad details for the specified index.
     *
     * [index] The gamepad index.
     *
     * [id] The gamepad identifier.
     *
     * [axisCount] The number of axes.
     *
     * [buttonCount] The number of buttons.
     */
    public fun setGamepadDetails(index: Int, id: String, axisCount: Int, buttonCount: Int) {
        // Follows the same pattern as createSession: the id string is created here and destroyed
        // in the finally, whether or not ulSetGamepadDetails returns normally.
        val idUl = newUlString(id)
        try {
            UlRenderer.ulSetGamepadDetails(ptr, index, idUl, axisCount, buttonCount)
        } finally {
            UlString.ulDestroyString(idUl)
        }
    }

    /**
     * Fire a gamepad event.
     */
    public fun fireGamepadEvent(event: GamepadEvent): Unit =
        event.withNative { UlRenderer.ulFireGamepadEvent(ptr, it) }

    /**
     * Fire a gamepad axis event
     */
    public fun fireGamepadAxisEvent(event: GamepadAxisEvent): Unit =
        event.withNative { UlRenderer.ulFireGamepadAxisEvent(ptr, it) }

    /**
     * Fire a gamepad button event
     */
    public fun fireGamepadButtonEvent(event: GamepadButtonEvent): Unit =
        event.withNative { UlRenderer.ulFireGamepadButtonEvent(ptr, it) }

    /**
     * Receives the raw handle as a parameter instead of reading ptr, and frees the native renderer
     * with it.
     */
    override fun destroy(handle: MemorySegment): Unit = UlRenderer.ulDestroyRenderer(handle)

    /**
     * create is the only public way to get a Renderer, since the constructor is internal. The
     * instance it returns is always marked owned.
     */
    public companion object {
        /**
         * Creates the Ultralight Renderer.
         */
        public fun create(config: Config = Config()): Renderer = config.withNative { nativeConfig ->
            Renderer(UlRenderer.ulCreateRenderer(nativeConfig), owned = true)
        }
    }
}
