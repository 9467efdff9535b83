/*
 * Reference-counts SDL video initialization: the first acquire() calls SDL_Init, the release()
 * that brings the count back to zero calls SDL_Quit, and acquire, release and isInitialized all
 * synchronize on the object.
 */
package gg.quavitia.ultralight.sdl

import org.lwjgl.sdl.SDLError
import org.lwjgl.sdl.SDLInit
import org.lwjgl.sdl.SDLVersion

object SdlLibrary {
	private var references = 0

	val isInitialized: Boolean
		@Synchronized get() = references > 0

	val version: SdlVersion
		get() = SdlVersion.fromPacked(SDLVersion.SDL_GetVersion())

	val revision: String
		get() = SDLVersion.SDL_GetRevision().orEmpty()

	val lastError: String
		get() = SDLError.SDL_GetError().orEmpty()

	@Synchronized
	fun acquire() {
		if (references == 0) sdlRequire(SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO), "SDL_Init")
		references += 1
	}

	@Synchronized
	fun release() {
		check(references > 0) { "SdlLibrary.release() without a matching acquire()" }
		references -= 1
		if (references == 0) SDLInit.SDL_Quit()
	}
}
