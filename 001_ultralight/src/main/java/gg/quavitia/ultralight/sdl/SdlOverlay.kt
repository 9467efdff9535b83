/*
 * Places a View as a rectangle in an SdlApp window and serves as an input target for the app's
 * router. Each change to geometry or visibility updates the fields first and then calls
 * app.router.targetChanged. Cursor changes, and title changes if enabled, come back from the view
 * through callbacks set on it. close() runs only once and notifies the app before it closes the
 * view.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.Cursor
import gg.quavitia.ultralight.View

class SdlOverlay internal constructor(
	private val app: SdlApp,
	val view: View,
	x: Int,
	y: Int,
	width: Int,
	height: Int,
	val fillWindow: Boolean,
	internal val followsDisplayScale: Boolean,
) : SdlInputTarget, AutoCloseable {
	override var x: Int = x
		private set

	override var y: Int = y
		private set

	override var width: Int = width
		private set

	override var height: Int = height
		private set

	override var isHidden: Boolean = false
		private set

	override val sink: SdlInputSink = SdlViewInputSink(view)

	var isClosed: Boolean = false
		private set

	var cursor: Cursor = Cursor.POINTER
		private set

	/**
	 * Route JavaScript title changes from this page to the SDL window title. Leave off for ordinary in-page overlays; enable it only
	 * for an overlay the page controls like a document title.
	 */
	var updatesWindowTitle: Boolean = false
		set(value) {
			field = value
			// Setting this to false replaces the callback with null, so title changes are no
			// longer forwarded.
			view.onChangeTitle = if (value) {
				{ title -> app.window.title = title }
			} else {
				null
			}
		}

	init {
		// The cursor is stored before the app is notified, so the cursor property already holds
		// the new value during that call.
		view.onChangeCursor = { requested ->
			cursor = requested
			app.overlayCursorChanged(this)
		}
	}

	val hasFocus: Boolean get() = app.router.focused === this

	fun moveTo(x: Int, y: Int) {
		this.x = x
		this.y = y
		app.router.targetChanged(this)
	}

	fun resize(width: Int, height: Int) {
		require(width > 0 && height > 0) { "The size of an overlay must be positive: ${width}x$height" }
		// Leaves out the view resize and the router notification when the size is unchanged.
		if (width == this.width && height == this.height) return
		this.width = width
		this.height = height
		view.resize(width, height)
		app.router.targetChanged(this)
	}

	fun hide() {
		isHidden = true
		app.router.targetChanged(this)
	}

	fun show() {
		isHidden = false
		app.router.targetChanged(this)
	}

	fun focus() = app.router.focus(this)

	fun unfocus() {
		// Clears focus only when this overlay holds it, so another overlay never loses focus.
		if (hasFocus) app.router.focus(null)
	}

	override fun close() {
		if (isClosed) return
		isClosed = true
		app.overlayClosed(this)
		view.close()
	}
}
