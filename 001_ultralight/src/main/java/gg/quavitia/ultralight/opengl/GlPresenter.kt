/*
 * Draws a rectangular region of a texture as a quad into whatever framebuffer is currently bound.
 * The constructor compiles and links a small program and looks up its uniforms. draw sets its own
 * viewport, blend and test state, passes the placement, viewport and UV rectangles as uniforms,
 * and draws four vertices whose corners the vertex shader derives from gl_VertexID. An OpenGL
 * context must be current for construction, draw and delete.
 */
package gg.quavitia.ultralight.opengl

import gg.quavitia.ultralight.Rect
import org.lwjgl.opengl.GL32C

/**
 * Draws an Ultralight texture to an application-owned OpenGL backbuffer.
 */
public class GlPresenter {
    /**
     * This vertex array is never given attributes; it exists because a core-profile context needs
     * a vertex array bound in order to draw.
     */
    private val vertexArray = GL32C.glGenVertexArrays()
    private val program: Int
    private val placement: Int
    private val viewport: Int
    private val uv: Int

    init {
        val vertex = GlShaders.compile(GL32C.GL_VERTEX_SHADER, VERTEX_SOURCE, "present.vert")
        val fragment = try {
            GlShaders.compile(GL32C.GL_FRAGMENT_SHADER, FRAGMENT_SOURCE, "present.frag")
        } catch (e: OpenGlException) {
            // The vertex shader is freed before rethrowing, so a failed fragment compile leaks
            // nothing.
            GL32C.glDeleteShader(vertex)
            throw e
        }

        program = GlShaders.link(vertex, fragment, attributes = emptyList(), label = "present")
        placement = GL32C.glGetUniformLocation(program, "Placement")
        viewport = GL32C.glGetUniformLocation(program, "Viewport")
        uv = GL32C.glGetUniformLocation(program, "UV")

        GL32C.glUseProgram(program)
        // The sampler reads unit 0, which is where draw binds the texture. glUseProgram must come
        // first because glUniform1i targets the current program.
        GL32C.glUniform1i(GL32C.glGetUniformLocation(program, "Tex"), 0)
    }

    /**
     * Draws the [uvCoords] region of [texture] into the destination rectangle.
     *
     * The texture is expected to contain premultiplied alpha.
     */
    public fun draw(
        texture: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        framebufferWidth: Int,
        framebufferHeight: Int,
        uvCoords: Rect,
    ) {
        // The viewport covers the whole framebuffer because the shader maps pixel positions
        // against framebufferWidth and framebufferHeight itself.
        GL32C.glViewport(0, 0, framebufferWidth, framebufferHeight)
        GL32C.glDisable(GL32C.GL_SCISSOR_TEST)
        GL32C.glDisable(GL32C.GL_DEPTH_TEST)
        GL32C.glDisable(GL32C.GL_CULL_FACE)
        GL32C.glEnable(GL32C.GL_BLEND)
        // With ONE and ONE_MINUS_SRC_ALPHA, the premultiplied source is added unscaled over the
        // destination, which is dimmed by source alpha. These states remain in effect after draw
        // returns.
        GL32C.glBlendFunc(GL32C.GL_ONE, GL32C.GL_ONE_MINUS_SRC_ALPHA)
        GL32C.glBlendEquation(GL32C.GL_FUNC_ADD)

        GL32C.glUseProgram(program)
        // Example: x 10, y 20 in an 800x600 framebuffer puts the top-left corner at clip x
        // 10/800*2-1 = -0.975 and y 1-20/600*2 ≈ 0.933.
        GL32C.glUniform4f(
            placement,
            x.toFloat(),
            y.toFloat(),
            width.toFloat(),
            height.toFloat(),
        )
        GL32C.glUniform2f(viewport, framebufferWidth.toFloat(), framebufferHeight.toFloat())
        GL32C.glUniform4f(uv, uvCoords.left, uvCoords.top, uvCoords.right, uvCoords.bottom)
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0)
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture)
        GL32C.glBindVertexArray(vertexArray)
        // Vertex ids 0 to 3 form a strip whose two triangles cover the quad.
        GL32C.glDrawArrays(GL32C.GL_TRIANGLE_STRIP, 0, 4)
        // Only the vertex array and texture bindings are reset; the viewport, blend and test
        // states set above are left as they are.
        GL32C.glBindVertexArray(0)
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, 0)
    }

    /** Releases OpenGL resources owned by the presenter. */
    public fun delete() {
        GL32C.glDeleteProgram(program)
        GL32C.glDeleteVertexArrays(vertexArray)
    }

    private companion object {
        /**
         * Pixel positions grow right and down from the top-left. The shader flips Y into clip
         * space, and UV.y lands on the top edge while UV.w lands on the bottom.
         */
        const val VERTEX_SOURCE = """#version 150
uniform vec4 Placement;
uniform vec2 Viewport;
uniform vec4 UV;
out vec2 v_uv;

void main() {
  // Corners in strip order: (0,0) (1,0) (0,1) (1,1), with (0,0) the top-left corner.
  vec2 corner = vec2(float(gl_VertexID & 1), float((gl_VertexID >> 1) & 1));
  vec2 pixel = Placement.xy + corner * Placement.zw;
  gl_Position = vec4(pixel.x / Viewport.x * 2.0 - 1.0, 1.0 - pixel.y / Viewport.y * 2.0, 0.0, 1.0);
  v_uv = vec2(mix(UV.x, UV.z, corner.x), mix(UV.y, UV.w, corner.y));
}
"""

        /**
         * Outputs the sampled texel unchanged; the blend state set in draw does the compositing.
         */
        const val FRAGMENT_SOURCE = """#version 150
uniform sampler2D Tex;
in vec2 v_uv;
out vec4 out_Color;

void main() {
  out_Color = texture(Tex, v_uv);
}
"""
    }
}
