/*
 * Hosts Ultralight views in an SDL window: one object owns the window with its GL context, the GPU
 * driver, the renderer and the cursors, and keeps a bottom-to-top list of overlays that both the
 * draw loop and the input router use. Construction acquires SDL, builds those parts through the
 * companion's helpers (platform setup comes before the renderer is created), then wires router
 * focus and hover to text input and cursors. Each frame updates Ultralight, polls SDL events into
 * the router, advances scrolling, renders command lists and composites every visible overlay onto
 * the default framebuffer. Close releases everything in reverse dependency order with the GL
 * context current.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.Config
import gg.quavitia.ultralight.Cursor
import gg.quavitia.ultralight.Renderer
import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.View
import gg.quavitia.ultralight.ViewConfig
import gg.quavitia.ultralight.appcore.AppCore
import gg.quavitia.ultralight.opengl.GlGpuDriver
import gg.quavitia.ultralight.opengl.GlGpuDriverOptions
import gg.quavitia.ultralight.platform.Platform
import gg.quavitia.ultralight.warmUpInBackground
import java.nio.file.Files
import java.nio.file.Path
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL30
import org.lwjgl.sdl.SDLEvents
import org.lwjgl.sdl.SDL_Event

/**
 * Ties a [SdlWindow], a [GlGpuDriver] and an ultralight-kt [Renderer] into a single manageable object and drives the main loop.
 *
 * @property options The startup parameters given to the constructor.
 */
public class SdlApp(public val options: SdlAppOptions = SdlAppOptions()) : AutoCloseable {

    /** The SDL window with the OpenGL context created for Ultralight. */
    public val window: SdlWindow

    /** The GPU driver that draws Ultralight's command lists. */
    public val driver: GlGpuDriver

    /** The Ultralight renderer. */
    public val renderer: Renderer

    /** Applies the cursor of the currently hovered overlay. */
    public val cursors: SdlCursors

    /**
     * Receives every SDL event the app does not handle itself, tracks hover and focus across
     * overlays and owns the smooth scrolling state.
     */
    internal val router: SdlInputRouter
    private val dispatcher: SdlEventDispatcher
    /**
     * One native event struct reused by every SDL_PollEvent call; it is allocated once here and
     * freed in close or when construction fails.
     */
    private val sdlEvent: SDL_Event
    /**
     * Insertion order is z-order: index 0 is drawn first and so lies at the bottom.
     */
    private val overlayList = ArrayList<SdlOverlay>()

    /** The last positive display scale obtained from SDL and applied to the overlays. `0` indicates that the value is unknown. */
    private var lastDisplayScale: Float = 0f

    /**
     * `true` if the main loop is active.
     *
     * The main loop finishes if this property is set to `false` by a callback or an SDL quit event (e.g. a close request on the [window]).
     */
    public var isRunning: Boolean = true

    /** `true` if the app has been [closed][close]. */
    public var isClosed: Boolean = false
        /**
         * Only close sets it; every public method except run and close checks it first.
         */
        private set

    /** The color the window is cleared with before the overlays are drawn. `null` disables clearing. */
    public var clearColor: SdlColor? = options.clearColor

    /**
     * Intercepts SDL events before the app handles them.
     *
     * If it returns `true`, the event is considered to be consumed and [SdlApp] does not pass it to anything else.
     */
    public var eventHandler: ((SDL_Event) -> Boolean)? = null

    /**
     * May point to a handler that receives SDL input events that none of the overlays consumed. `null` disables it.
     */
    public var unhandledEventHandler: ((SDL_Event) -> Unit)? = null

    init {
        router = SdlInputRouter().apply { smoothScrolling = options.smoothScrolling }
        dispatcher = SdlEventDispatcher(router)
        // The struct is allocated before SDL is acquired, so the catch below frees it along with
        // the SDL reference.
        sdlEvent = SDL_Event.calloc()
        // Each acquire is balanced by exactly one SdlLibrary.release: in the catch below when the
        // parts fail, otherwise in close.
        SdlLibrary.acquire()
        // createParts disposes of its own half-built window and driver, so this catch only undoes
        // the two steps above before rethrowing.
        val parts = try {
            createParts(options)
        } catch (t: Throwable) {
            sdlEvent.free()
            SdlLibrary.release()
            throw t
        }
        window = parts.first
        driver = parts.second
        renderer = parts.third
        cursors = SdlCursors()
        // Text input stays enabled exactly while some overlay has focus, so SDL sends text events
        // only when a view can take them.
        router.onFocusChanged = { view -> textInputFocusChanged(view != null) }
        // A hovered view that is not an SdlOverlay, or no hovered view at all, resets the cursor
        // to the default pointer.
        router.onHoverChanged = { view ->
            val overlay = view as? SdlOverlay
            cursors.apply(overlay?.cursor ?: Cursor.POINTER)
        }
        // Runs once with an empty overlay list, so its only effects are setting the router's pixel
        // scale and recording the first positive display scale.
        updateMetrics()
    }

    /** A sequence of overlays, ordered from the bottommost to the topmost. */
    public val overlays: List<SdlOverlay> get() = overlayList

    /**
     * Creates an overlay on a new [View].
     *
     * By default, the created view is empty; its content can be set via [View.loadHtml], [View.loadUrl] etc.
     *
     * @param width The width of the view in pixels.
     * @param height The height of the view in pixels.
     * @param x The distance from the left edge of the window in pixels.
     * @param y The distance from the top edge of the window in pixels.
     * @param fillWindow Specifies whether the view always has the size of the window.
     * The view is resized when the window size changes. This is useful e.g. for master overlays.
     * @param focus Specifies whether the view should be focused right after creation.
     * @param configureView Extra settings of the view configuration.
     * The driver requires the view to be accelerated, this is enforced after the callback is invoked.
     * @return The new overlay.
     */
    public fun createOverlay(
        width: Int = window.pixelSize.width,
        height: Int = window.pixelSize.height,
        x: Int = 0,
        y: Int = 0,
        fillWindow: Boolean = false,
        focus: Boolean = false,
        configureView: ViewConfig.() -> Unit = {}
    ): SdlOverlay {
        check(!isClosed) { "The app has been closed" }
        require(width > 0 && height > 0) { "The size of an overlay must be positive: ${width}x$height" }
        val config = ViewConfig()
        config.isAccelerated = true
        // A display scale that SDL reports as 0 or less falls back to 1.0; for example, 1.5 on a
        // HiDPI display becomes the view's initial device scale.
        config.initialDeviceScale = window.displayScale.toDouble().takeIf { it > 0 } ?: 1.0
        // All input is funnelled through the router, it is the router's concern to shift the focus in response to clicks.
        config.initialFocus = false
        // The app-wide hook runs first and the per-call block second, so per-call settings
        // override options.configureView.
        options.configureView(config)
        config.configureView()
        // The GPU driver requires the view to be accelerated.
        config.isAccelerated = true
        val view = renderer.createView(width, height, config)
        // register appends the overlay, which places a newly created overlay above all existing
        // ones.
        return register(SdlOverlay(this, view, x, y, width, height, fillWindow, true), focus)
    }

    /**
     * Adds a [View] previously created by the user to overlays. The [View] has to be accelerated.
     *
     * @param view The view shown by the new overlay.
     * @param x The distance from the left edge of the window in pixels.
     * @param y The distance from the top edge of the window in pixels.
     * @param fillWindow Specifies whether the view always has the size of the window.
     * The view is resized when the window size changes. The size of the [View] is overwritten in this case.
     * @param focus Specifies whether the view should be focused right after creation.
     * @return The new overlay.
     */
    public fun createOverlay(view: View, x: Int = 0, y: Int = 0, fillWindow: Boolean = false, focus: Boolean = false): SdlOverlay {
        check(!isClosed) { "The app has been closed" }
        require(view.isAccelerated()) {
            "The view has to be accelerated (ViewConfig.isAccelerated) to be shown by the GPU driver"
        }
        var width = view.getWidth()
        var height = view.getHeight()
        val windowSize = window.pixelSize
        // An empty window size (for example, a minimized window) leaves the view at its own size
        // rather than resizing it to zero.
        if (fillWindow && !windowSize.isEmpty && (width != windowSize.width || height != windowSize.height)) {
            width = windowSize.width
            height = windowSize.height
            view.resize(width, height)
        }
        return register(SdlOverlay(this, view, x, y, width, height, fillWindow, false), focus)
    }

    /**
     * Processes all SDL events in the queue without blocking.
     *
     * The callbacks registered via the [eventHandler] and [unhandledEventHandler] properties are invoked from here. An SDL quit event sets [isRunning] to `false`.
     */
    public fun pollEvents() {
        check(!isClosed) { "The app has been closed" }
        // Refreshed before every poll so that the router uses the current pixel density even if no
        // metrics event has arrived; values of 0 or less become 1.
        router.pixelScale = window.pixelDensity.takeIf { it > 0 } ?: 1f
        // Drains the entire queue in one call; each event is copied into the shared sdlEvent and
        // must be fully handled before the next poll overwrites it.
        while (SDLEvents.SDL_PollEvent(sdlEvent)) handle(sdlEvent)
    }

    /**
     * Runs Ultralight updates: timers, callbacks, network requests and JS.
     *
     * This method does not render anything. The order of calls is determined by the nature of the application, [run] is usually the best choice.
     * [Renderer.refreshDisplay] is called automatically, without it [Renderer.render] does not render anything.
     */
    public fun updateFrame() {
        check(!isClosed) { "The app has been closed" }
        renderer.update()
        renderer.refreshDisplay(0)
    }

    /**
     * Render frames that need to be rendered, draws the resulting command lists with the GPU driver and copies the render targets onto the window's default framebuffer.
     *
     * @return `true` if the render happened; no render happens if the window has an empty drawable size (e.g. it is minimized).
     */
    public fun drawFrame(): Boolean {
        check(!isClosed) { "The app has been closed" }
        // Rendering and command-list drawing happen even when the window is empty, so Ultralight's
        // pending work is still consumed while the window is minimized.
        renderer.render()
        driver.drawCommandList()
        val pixelSize = window.pixelSize
        // Checked after the GPU work and before touching the default framebuffer, so nothing is
        // composited or swapped for a zero-size drawable.
        if (pixelSize.isEmpty) return false
        // Framebuffer 0 is the window's default framebuffer, the target of the composite below.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0)
        GL11.glViewport(0, 0, pixelSize.width, pixelSize.height)
        clearColor?.let { color ->
            // Clears the whole default framebuffer in all channels.
            GL11.glDisable(GL11.GL_SCISSOR_TEST)
            GL11.glColorMask(true, true, true, true)
            GL11.glClearColor(color.red, color.green, color.blue, color.alpha)
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT)
        }
        // List order gives painter's order: later overlays are drawn over earlier ones.
        for (overlay in overlayList) {
            if (overlay.isHidden) continue
            val target = overlay.view.getRenderTarget()
            // A view that has no render target yet is skipped instead of being drawn.
            if (target.isEmpty) continue
            driver.drawRenderTarget(
                target,
                overlay.x,
                overlay.y,
                overlay.width,
                overlay.height,
                pixelSize.width,
                pixelSize.height
            )
        }
        // Reached only when the drawable is non-empty, so a minimized window never presents a
        // frame.
        window.swapBuffers()
        return true
    }

    /**
     * Calls [updateFrame] and then [drawFrame]. Call it once per frame.
     *
     * @return `true` if the render happened, `false` if the window has an empty drawable size (e.g. it is minimized); the method should be called again in this case.
     */
    public fun renderFrame(): Boolean {
        updateFrame()
        return drawFrame()
    }

    /**
     * Advances the smooth scrolling animation of the views.
     *
     * @param deltaSeconds The time in seconds since the last frame.
     */
    public fun advanceScroll(deltaSeconds: Double) {
        check(!isClosed) { "The app has been closed" }
        router.advanceScroll(deltaSeconds)
    }

    /**
     * The main loop.
     *
     * On each iteration the method runs [updateFrame], [pollEvents], [advanceScroll], [onFrame] and [drawFrame]. The [deltaSeconds][SdlFrame.deltaSeconds] value of the
     * first frame is `0`.
     *
     * After each callback, the value of [isRunning] is checked, the callbacks [eventHandler]/[unhandledEventHandler] can finish the loop by changing it.
     *
     * If the drawable of the window is empty after [drawFrame] (e.g. the window is minimized), the thread waits for ~16 ms so as not to load the CPU.
     *
     * This method does nothing if the [isRunning] property is already `false`.
     */
    public fun run(onFrame: (SdlFrame) -> Unit = {}) {
        // Reading nanoTime before the loop and ignoring it on frame 0 guarantees the first delta
        // is exactly 0.
        var previousNanos = System.nanoTime()
        var index = 0L
        while (isRunning) {
            val nanos = System.nanoTime()
            // For example, two iterations 16,666,667 ns apart give a delta of about 0.0167 s,
            // which is passed to both advanceScroll and onFrame.
            val deltaSeconds = if (index == 0L) 0.0 else (nanos - previousNanos) / 1e9
            previousNanos = nanos

            updateFrame()
            pollEvents()
            // A quit or close request seen during polling skips scrolling, onFrame and drawing for
            // that iteration.
            if (!isRunning) break
            advanceScroll(deltaSeconds)
            onFrame(SdlFrame(index++, deltaSeconds))
            // onFrame may set isRunning to false itself, and the final frame is then not drawn.
            if (!isRunning) break

            // drawFrame runs close from nowhere in this loop, so a callback that calls close would
            // make the next checked call throw.
            if (!drawFrame()) {
                // There is nothing to render, do not load the CPU.
                Thread.sleep(IDLE_SLEEP_MILLIS)
            }
        }
    }

    /**
     * Closes everything: overlays, renderer, driver, cursors and the window.
     *
     * Calling it multiple times does not have any effect.
     *
     * @throws Throwable if any of the resources could not be released; all other resources are still released.
     */
    override fun close() {
        // The flag is set before any release, so a second call returns at once and every checked
        // method fails from here on.
        if (isClosed) return
        isClosed = true
        var failure: Throwable? = null
        fun attempt(step: () -> Unit) {
            try {
                step()
            } catch (t: Throwable) {
                // Every step still runs after a failure; the first error is rethrown at the end
                // and later ones are attached to it as suppressed.
                if (failure == null) failure = t else failure!!.addSuppressed(t)
            }
        }
        // The window owns the GL context, it has to be current while Ultralight disposes its objects.
        attempt { window.makeCurrent() }
        // Detaching the callbacks first keeps focus or hover changes during teardown from reaching
        // text input or the cursors.
        router.onFocusChanged = null
        router.onHoverChanged = null
        // Iterates over a reversed copy, topmost first, because closing an overlay can remove it
        // from overlayList through overlayClosed.
        for (overlay in overlayList.toList().asReversed()) attempt { overlay.close() }
        attempt { renderer.close() }
        attempt { driver.close() }
        attempt { cursors.close() }
        attempt { sdlEvent.free() }
        // Destroying the window also destroys the GL context.
        attempt { window.close() }
        attempt { SdlLibrary.release() }
        failure?.let { throw it }
    }

    /** Notifies that the cursor of hovered [overlay] could change. */
    internal fun overlayCursorChanged(overlay: SdlOverlay) {
        // Identity comparison: only the overlay under the mouse may change the visible cursor.
        if (router.hovered === overlay) cursors.apply(overlay.cursor)
    }

    /** Called when [overlay] disposes of the view it has shown. */
    internal fun overlayClosed(overlay: SdlOverlay) {
        // Removed from the router before the list, so input is no longer routed to the overlay
        // once it stops being drawn.
        router.remove(overlay)
        overlayList.remove(overlay)
    }

    private fun register(overlay: SdlOverlay, focus: Boolean): SdlOverlay {
        overlayList.add(overlay)
        router.add(overlay)
        // Focus is given only after the router knows about the overlay, so the focus change can
        // reach onFocusChanged.
        if (focus) overlay.focus()
        return overlay
    }

    private fun handle(event: SDL_Event) {
        // A true result skips everything below, including quit, close-request and metrics
        // handling.
        if (eventHandler?.invoke(event) == true) return
        when (val type = event.type()) {
            SDLEvents.SDL_EVENT_QUIT -> isRunning = false
            SDLEvents.SDL_EVENT_WINDOW_PIXEL_SIZE_CHANGED, SDLEvents.SDL_EVENT_WINDOW_DISPLAY_CHANGED, SDLEvents.SDL_EVENT_WINDOW_DISPLAY_SCALE_CHANGED -> {
                // Metrics events for other windows are ignored; any of these three events resizes
                // fill-window overlays and may update device scales.
                if (event.window().windowID() == window.id) updateMetrics()
            }
            SDLEvents.SDL_EVENT_WINDOW_CLOSE_REQUESTED -> {
                // Only a close request for this window ends the loop; requests for other windows
                // fall through to nothing.
                if (event.window().windowID() == window.id) isRunning = false
            }
            else -> {
                val consumed = dispatcher.dispatch(event, window.id)
                // The unhandled callback gets only the keyboard, text and mouse types listed
                // below; other unconsumed events are dropped silently.
                if (!consumed && isInputEvent(type)) unhandledEventHandler?.invoke(event)
            }
        }
    }

    /** `true` for the keyboard, text and mouse events that are passed to [unhandledEventHandler]. */
    private fun isInputEvent(type: Int): Boolean = when (type) {
        SDLEvents.SDL_EVENT_KEY_DOWN, SDLEvents.SDL_EVENT_KEY_UP, SDLEvents.SDL_EVENT_TEXT_INPUT,
        SDLEvents.SDL_EVENT_MOUSE_MOTION, SDLEvents.SDL_EVENT_MOUSE_BUTTON_DOWN, SDLEvents.SDL_EVENT_MOUSE_BUTTON_UP,
        SDLEvents.SDL_EVENT_MOUSE_WHEEL -> true
        else -> false
    }

    /**
     * Recomputes window-derived state: router pixel scale, fill-window overlay sizes, and the
     * device scale of overlays that follow the display.
     */
    private fun updateMetrics() {
        router.pixelScale = window.pixelDensity.takeIf { it > 0 } ?: 1f
        val pixelSize = window.pixelSize
        val displayScale = window.displayScale
        // lastDisplayScale starts at 0, so the first positive scale counts as a change; for
        // example, 1.0 then 1.5 updates views once, and a repeated 1.5 does nothing.
        val displayScaleChanged = displayScale > 0 && displayScale != lastDisplayScale
        if (displayScaleChanged) lastDisplayScale = displayScale
        // Iterates over a copy, the overlay list may change while the overlays are resized.
        for (overlay in overlayList.toList()) {
            // An empty pixel size leaves fill-window overlays at their last non-empty size.
            if (overlay.fillWindow && !pixelSize.isEmpty) overlay.resize(pixelSize.width, pixelSize.height)
            if (displayScaleChanged && overlay.followsDisplayScale) overlay.view.setDeviceScale(displayScale.toDouble())
        }
    }

    private fun textInputFocusChanged(hasFocusedOverlay: Boolean) {
        try {
            // Called through router.onFocusChanged with true when an overlay gains focus and false
            // when focus is cleared.
            if (hasFocusedOverlay) window.startTextInput() else window.stopTextInput()
        } catch (e: SdlException) {
            // A failure to toggle text input is ignored.
        }
    }

    /**
     * Holds the startup helpers, which run before the instance has its window, driver and
     * renderer.
     */
    private companion object {
        /** The time in milliseconds for which the thread sleeps when the window has nothing to render. */
        public const val IDLE_SLEEP_MILLIS: Long = 16L

        /**
         * The default filesystem path prefix to Ultralight resources.
         *
         * This prefix is joined with the assets path to locate the `icudt67l.dat` file.
         */
        public const val DEFAULT_RESOURCE_PREFIX: String = "resources/"

        /** The name of the Ultralight resource with the ICU data whose absence prevents the library from starting up. */
        public const val ICU_DATA_FILE: String = "icudt67l.dat"

        /**
         * Creates and initializes the window, the GPU driver, the Ultralight renderer and the platform components according to [options].
         *
         * If the creation fails halfway, the window and the driver are disposed of. SDL has to be initialized before calling the method ([SdlLibrary]). If
         * [SdlAppOptions.warmUpUltralight] is `true`, the warmup of Ultralight is started in the background even before the window is created.
         *
         * @return The created window, driver and renderer, in this order.
         */
        public fun createParts(options: SdlAppOptions): Triple<SdlWindow, GlGpuDriver, Renderer> {
            // Nullable locals let the catch block dispose of exactly the parts that were created
            // before the failure.
            var window: SdlWindow? = null
            var driver: GlGpuDriver? = null
            try {
                // The warm-up starts before window creation, so it overlaps with the window and GL
                // setup.
                if (options.warmUpUltralight) Ultralight.warmUpInBackground()
                window = SdlWindow(options.window)
                driver = GlGpuDriver(GlGpuDriverOptions(options.msaaSamples, options.checkGlErrors))
                val config = Config()
                options.configureRenderer(config)
                // A resource prefix configured through configureRenderer wins; otherwise the
                // default prefix is used for the resource check.
                val resourcePrefix = config.resourcePathPrefix ?: DEFAULT_RESOURCE_PREFIX
                // The GPU driver, clipboard, font loader and file system are installed before
                // Renderer.create, so the renderer is created with them in place.
                installPlatform(options, driver, resourcePrefix)
                val renderer = Renderer.create(config)
                return Triple(window, driver, renderer)
            } catch (t: Throwable) {
                // Disposal runs in reverse creation order; runCatching swallows cleanup errors so
                // that the original failure t is the one that propagates.
                driver?.let { runCatching { it.close() } }
                window?.let { runCatching { it.close() } }
                throw t
            }
        }

        /**
         * The default root of the Ultralight assets: the working directory if it contains the resources, otherwise the directory of the bundled Ultralight SDK
         * if there is one, otherwise the working directory.
         */
        public fun defaultAssetsPath(): String {
            // The working directory takes precedence, the bundled SDK is the fallback only.
            if (Files.isRegularFile(Path.of(".", DEFAULT_RESOURCE_PREFIX, ICU_DATA_FILE))) return "."
            // Reached only when the working directory lacks the ICU data file; if there is no
            // bundled SDK directory either, it still returns the working directory.
            return Ultralight.bundledSdkDirectory()?.toString() ?: "."
        }

        /**
         * Used to verify that the resources required for the library to start are available at the [assets]/[resourcePrefix] path.
         *
         * A relative [assets] path is checked against the working directory and against the directory of the running executable.
         *
         * @throws IllegalStateException the resources could not be found.
         */
        public fun requireUltralightResources(assets: String, resourcePrefix: String) {
            // The check passes as soon as any candidate directory contains the ICU data file under
            // resourcePrefix.
            val assetsPath = Path.of(assets)
            val locations = buildList {
                // The first candidate is the assets path resolved against the working directory;
                // absolute paths are only normalized.
                add(assetsPath.toAbsolutePath().normalize())
                // A relative path also gets a second candidate next to the running executable, for
                // example assets "data" with the executable in "bin" gives "bin/data"; if the
                // process command is not available, only the first candidate is checked.
                if (!assetsPath.isAbsolute) {
                    ProcessHandle.current().info().command().map { Path.of(it).parent }.orElse(null)
                        ?.let { add(it.resolve(assetsPath).normalize()) }
                }
            }
            if (locations.any { Files.isRegularFile(it.resolve(resourcePrefix).resolve(ICU_DATA_FILE)) }) return
            // The error message lists every candidate path joined with " or ", so the user sees
            // every location that was searched.
            val checked = locations.joinToString(" or ") { it.resolve(resourcePrefix).resolve(ICU_DATA_FILE).toString() }
            throw IllegalStateException(
                "Ultralight cannot start: its resources were not found. Expected $checked. Copy the 'resources' folder of the Ultralight SDK " +
                    "(it contains $ICU_DATA_FILE and cacert.pem) to that location, or point SdlAppOptions.assetsPath (--assets) at a directory that contains it."
            )
        }

        /**
         * Sets process-wide Platform and AppCore state; it runs for every app, and only the
         * clipboard, font loader, file system and logger depend on the options.
         */
        public fun installPlatform(options: SdlAppOptions, driver: GlGpuDriver, resourcePrefix: String) {
            Platform.gpuDriver = driver
            if (options.installClipboard) Platform.clipboard = SdlClipboard()
            if (options.useAppCorePlatform) AppCore.enablePlatformFontLoader()
            // Without an explicit assets path, the default one is used only with the AppCore platform.
            val assets = options.assetsPath ?: if (options.useAppCorePlatform) defaultAssetsPath() else null
            if (assets != null) {
                // Fails early with a clear message if the resources are missing.
                requireUltralightResources(assets, resourcePrefix)
                // The file system is enabled only after the resource check has passed, so a
                // missing resources folder fails with the message above rather than at renderer
                // startup.
                AppCore.enablePlatformFileSystem(assets)
            }
            // A logger is installed only when a log path is given.
            options.logPath?.let { AppCore.enableDefaultLogger(it) }
        }
    }
}
