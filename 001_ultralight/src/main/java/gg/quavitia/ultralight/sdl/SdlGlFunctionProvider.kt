/*
 * Answers LWJGL's function-address lookups with SDL_GL_GetProcAddress, and install hands this
 * provider to GL. Calling install again does nothing once any provider is set.
 */
package gg.quavitia.ultralight.sdl

import java.nio.ByteBuffer
import org.lwjgl.opengl.GL
import org.lwjgl.sdl.SDLVideo
import org.lwjgl.system.FunctionProvider

/** Resolves OpenGL function addresses through SDL so [GL.create] can bind GLCapabilities. */
object SdlGlFunctionProvider : FunctionProvider {
    override fun getFunctionAddress(functionName: ByteBuffer): Long =
        SDLVideo.SDL_GL_GetProcAddress(functionName)

    fun install() {
        // Only creates GL when no function provider has been installed yet.
        if (GL.getFunctionProvider() == null) GL.create(this)
    }
}
