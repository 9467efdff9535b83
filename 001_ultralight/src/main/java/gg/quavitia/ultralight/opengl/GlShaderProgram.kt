/*
 * Wraps a linked program name and caches its uniform locations once at construction.
 */
package gg.quavitia.ultralight.opengl

import org.lwjgl.opengl.GL32C

internal class GlShaderProgram(val name: Int, hasTextures: Boolean) {
    val state = GL32C.glGetUniformLocation(name, "State")
    val transform = GL32C.glGetUniformLocation(name, "Transform")
    val scalar4 = GL32C.glGetUniformLocation(name, "Scalar4")
    val vector = GL32C.glGetUniformLocation(name, "Vector")
    val clipSize = GL32C.glGetUniformLocation(name, "ClipSize")
    val clip = GL32C.glGetUniformLocation(name, "Clip")

    init {
        if (hasTextures) {
            GL32C.glUseProgram(name)
            // For texture programs, samplers Texture1 to Texture3 are bound to units 0 to 2. The
            // program must be current first, because glUniform1i targets the current program.
            for (unit in 0 until GlStateCache.UNITS) {
                GL32C.glUniform1i(GL32C.glGetUniformLocation(name, "Texture${unit + 1}"), unit)
            }
        }
    }

    fun delete() {
        GL32C.glDeleteProgram(name)
    }
}
