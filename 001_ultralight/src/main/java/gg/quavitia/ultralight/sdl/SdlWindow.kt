/*
 * Owns one SDL window and its OpenGL context. The init block takes an SdlLibrary reference,
 * applies the GL attributes, and then creates the window and the context, in that order. Because
 * close and a failed init share destroyNative and SdlLibrary.release, every acquire has exactly
 * one release. Size, title, visibility, swap and text-input calls all go to the native window
 * handle.
 */
package gg.quavitia.ultralight.sdl

import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GLCapabilities
import org.lwjgl.sdl.SDLKeyboard
import org.lwjgl.sdl.SDLVideo
import org.lwjgl.sdl.SDL_Rect
import org.lwjgl.system.MemoryStack

/**
 * An SDL window with an OpenGL context configured from [SdlWindowOptions].
 *
 * Creates the window and GL context, makes the context current and hands back a LWJGL
 * [GLCapabilities]. SDL is acquired through [SdlLibrary] on construction and released on
 * [close]; a failed construction releases it again.
 */
class SdlWindow(val options: SdlWindowOptions = SdlWindowOptions()) : AutoCloseable {
    /**
     * Zero means no native object, so destroyNative can run safely on a half-built window, and
     * handle reads 0 after close.
     */
    private var window: Long = 0L
    private var context: Long = 0L

    /** The SDL window id. */
    val id: Int

    /** GL capabilities for the context created on this window. Valid after construction. */
    val capabilities: GLCapabilities

    /** The `GL_VERSION` string reported by the context, or empty if unavailable. */
    val glVersion: String

    /**
     * Makes close idempotent, so a second close does not call SdlLibrary.release again.
     */
    var isClosed: Boolean = false
        private set

    init {
        SdlLibrary.acquire()
        try {
            SDLVideo.SDL_GL_ResetAttributes()
            // Attributes are reset and then set before SDL_CreateWindow, since the context is
            // built from them and leftovers from an earlier window must not carry over.
            configureContextAttributes(options)

            // SDL_WINDOW_OPENGL is always set, because SDL_GL_CreateContext needs a window created
            // for OpenGL.
            var flags = SDLVideo.SDL_WINDOW_OPENGL
            if (options.resizable) flags = flags or SDLVideo.SDL_WINDOW_RESIZABLE
            if (options.highPixelDensity) flags = flags or SDLVideo.SDL_WINDOW_HIGH_PIXEL_DENSITY
            if (!options.visible) flags = flags or SDLVideo.SDL_WINDOW_HIDDEN

            window = SDLVideo.SDL_CreateWindow(options.title, options.width, options.height, flags)
            if (window == 0L) throw sdlFailure("SDL_CreateWindow")

            context = SDLVideo.SDL_GL_CreateContext(window)
            if (context == 0L) throw sdlFailure("SDL_GL_CreateContext")
            sdlRequire(SDLVideo.SDL_GL_MakeCurrent(window, context), "SDL_GL_MakeCurrent")

            // This runs before GL.createCapabilities, which loads the context's GL function
            // pointers.
            SdlGlFunctionProvider.install()
            capabilities = GL.createCapabilities()
            // If glGetString returns null, the version becomes an empty string.
            glVersion = GL11.glGetString(GL11.GL_VERSION) ?: ""
            id = SDLVideo.SDL_GetWindowID(window)

            // The result is ignored, so a driver that refuses the interval does not fail
            // construction.
            SDLVideo.SDL_GL_SetSwapInterval(if (options.vsync) 1 else 0)
        } catch (t: Throwable) {
            // destroyNative skips any handle still at zero, so this cleanup works whichever step
            // threw.
            destroyNative()
            SdlLibrary.release()
            throw t
        }
    }

    /** The underlying `SDL_Window*` handle. */
    val handle: Long get() = window

    /** The `SDL_GLContext` handle. */
    val glContext: Long get() = context

    /** Window size in logical (screen-coordinate) units. */
    val size: SdlSize get() = MemoryStack.stackPush().use { stack ->
        val w = stack.mallocInt(1)
        // The two ints live on the MemoryStack frame, which use pops on exit.
        val h = stack.mallocInt(1)
        sdlRequire(SDLVideo.SDL_GetWindowSize(window, w, h), "SDL_GetWindowSize")
        SdlSize(w[0], h[0])
    }

    /** Backbuffer size in device pixels. Differs from [size] on high-DPI displays. */
    val pixelSize: SdlSize get() = MemoryStack.stackPush().use { stack ->
        val w = stack.mallocInt(1)
        val h = stack.mallocInt(1)
        sdlRequire(SDLVideo.SDL_GetWindowSizeInPixels(window, w, h), "SDL_GetWindowSizeInPixels")
        SdlSize(w[0], h[0])
    }

    /** Backbuffer pixels per logical unit. */
    val pixelDensity: Float get() = SDLVideo.SDL_GetWindowPixelDensity(window)

    /** Combined DPI/display scale factor (e.g. 1.5 for 150% display scaling). */
    val displayScale: Float get() = SDLVideo.SDL_GetWindowDisplayScale(window)

    var title: String
        get() = SDLVideo.SDL_GetWindowTitle(window) ?: ""
        set(value) { sdlRequire(SDLVideo.SDL_SetWindowTitle(window, value), "SDL_SetWindowTitle") }

    /**
     * Only the HIDDEN bit is tested, so a minimized window that is not hidden still reads as
     * visible.
     */
    val isVisible: Boolean
        get() = (SDLVideo.SDL_GetWindowFlags(window) and SDLVideo.SDL_WINDOW_HIDDEN) == 0L

    fun show() = sdlRequire(SDLVideo.SDL_ShowWindow(window), "SDL_ShowWindow")

    /** Hide the window without destroying it; the GL context stays alive. */
    fun hide() = sdlRequire(SDLVideo.SDL_HideWindow(window), "SDL_HideWindow")

    /** Bind this window's GL context on the calling thread and restore its GL capabilities. */
    fun makeCurrent() {
        sdlRequire(SDLVideo.SDL_GL_MakeCurrent(window, context), "SDL_GL_MakeCurrent")
        // Re-bind GL function pointers to this thread's context. Required when the calling
        // thread differs from the one that created the context (e.g. a render thread).
        GL.setCapabilities(capabilities)
    }

    /** Present the back buffer. */
    fun swapBuffers() = sdlRequire(SDLVideo.SDL_GL_SwapWindow(window), "SDL_GL_SwapWindow")

    /**
     * Unlike the other calls, the boolean is handed back unchecked, so a refused interval shows up
     * as false.
     */
    fun setSwapInterval(interval: Int): Boolean = SDLVideo.SDL_GL_SetSwapInterval(interval)

    // ------------------------------------------------------------------
    // Text input
    // ------------------------------------------------------------------

    /** Enable Unicode text input for this window. */
    fun startTextInput() = sdlRequire(SDLKeyboard.SDL_StartTextInput(window), "SDL_StartTextInput")

    /** Disable Unicode text input. Pairs with [startTextInput]. */
    fun stopTextInput() = sdlRequire(SDLKeyboard.SDL_StopTextInput(window), "SDL_StopTextInput")

    /**
     * The result comes from SDL's per-window state, so it mirrors startTextInput and
     * stopTextInput.
     */
    fun isTextInputActive(): Boolean = SDLKeyboard.SDL_TextInputActive(window)

    /**
     * Tell SDL where the text cursor sits, in window-relative coordinates, so the platform
     * can place the IME composition / candidate list next to it. [cursor] is the offset
     * within the rect to anchor to (0 = left edge).
     */
    fun setTextInputArea(x: Int, y: Int, width: Int, height: Int, cursor: Int = 0) {
        MemoryStack.stackPush().use { stack ->
            val rect = SDL_Rect.malloc(stack).set(x, y, width, height)
            // The rectangle is stack-allocated, so its address is valid only inside this use
            // block.
            sdlRequire(SDLKeyboard.nSDL_SetTextInputArea(window, rect.address(), cursor), "SDL_SetTextInputArea")
        }
    }

    /** Clear the text input area by passing a null rectangle and a zero cursor offset. */
    fun clearTextInputArea() {
        sdlRequire(SDLKeyboard.nSDL_SetTextInputArea(window, 0L, 0), "SDL_SetTextInputArea")
    }

    override fun close() {
        // The flag is set before the native teardown.
        if (isClosed) return
        isClosed = true
        destroyNative()
        SdlLibrary.release()
    }

    /**
     * The context is destroyed before the window that hosts it, and each handle is zeroed so a
     * repeat call does nothing.
     */
    private fun destroyNative() {
        if (context != 0L) {
            // Release the context from the calling thread before destroying it.
            if (SDLVideo.SDL_GL_GetCurrentContext() == context) {
                // Binding a zero context unbinds it from this thread, so the thread is not left
                // holding a destroyed context.
                SDLVideo.SDL_GL_MakeCurrent(window, 0L)
            }
            SDLVideo.SDL_GL_DestroyContext(context)
            context = 0L
        }
        if (window != 0L) {
            SDLVideo.SDL_DestroyWindow(window)
            window = 0L
        }
    }

    private companion object {
        fun configureContextAttributes(options: SdlWindowOptions) {
            SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_CONTEXT_MAJOR_VERSION, options.glMajorVersion)
            SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_CONTEXT_MINOR_VERSION, options.glMinorVersion)
            SDLVideo.SDL_GL_SetAttribute(
                SDLVideo.SDL_GL_CONTEXT_PROFILE_MASK,
                if (options.glCoreProfile) SDLVideo.SDL_GL_CONTEXT_PROFILE_CORE
                else SDLVideo.SDL_GL_CONTEXT_PROFILE_COMPATIBILITY,
            )
            // The flags are OR-combined, so forward-compatible and debug can both be requested.
            var contextFlags = 0
            if (options.glForwardCompatible) contextFlags = contextFlags or SDLVideo.SDL_GL_CONTEXT_FORWARD_COMPATIBLE_FLAG
            if (options.glDebug) contextFlags = contextFlags or SDLVideo.SDL_GL_CONTEXT_DEBUG_FLAG
            SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_CONTEXT_FLAGS, contextFlags)

            // Double buffering is always requested, which swapBuffers relies on to present frames.
            SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_DOUBLEBUFFER, 1)
            SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_DEPTH_SIZE, options.depthBits)
            SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_STENCIL_SIZE, options.stencilBits)

            // A value of 0 or 1 turns multisampling off, while 4 requests one sample buffer with 4
            // samples.
            if (options.msaaSamples > 1) {
                SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_MULTISAMPLEBUFFERS, 1)
                SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_MULTISAMPLESAMPLES, options.msaaSamples)
            } else {
                SDLVideo.SDL_GL_SetAttribute(SDLVideo.SDL_GL_MULTISAMPLEBUFFERS, 0)
            }
        }
    }
}
