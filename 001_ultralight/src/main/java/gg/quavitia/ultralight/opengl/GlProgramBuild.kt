package gg.quavitia.ultralight.opengl

import org.lwjgl.opengl.GL32C

/**
 * Finishes a program that already has its two shaders attached and has been linked. await checks
 * the link status and, on failure, gathers the compile and link logs. It always detaches and
 * deletes both shaders, then either returns the program or deletes it and throws OpenGlException.
 * discard deletes all three objects without checking. Each path deletes the shaders, so only one
 * of them should be called.
 */
internal class GlProgramBuild(
    private val program: Int,
    private val vertexShader: Int,
    private val fragmentShader: Int,
    private val label: String,
) {
    fun await(): Int {
        val linked = GL32C.glGetProgrami(program, GL32C.GL_LINK_STATUS) != 0
        val log = if (linked) "" else buildString {
            for ((name, shader) in listOf("vertex" to vertexShader, "fragment" to fragmentShader)) {
                // Only shaders that failed to compile contribute logs, each under a heading, ahead
                // of the program log.
                if (GL32C.glGetShaderi(shader, GL32C.GL_COMPILE_STATUS) == 0) {
                    appendLine("$name shader:")
                    appendLine(GL32C.glGetShaderInfoLog(shader))
                }
            }
            append(GL32C.glGetProgramInfoLog(program))
        }

        // A linked program keeps working after its shaders are detached and deleted, so they are
        // released on both outcomes.
        GL32C.glDetachShader(program, vertexShader)
        GL32C.glDetachShader(program, fragmentShader)
        GL32C.glDeleteShader(vertexShader)
        GL32C.glDeleteShader(fragmentShader)
        if (!linked) {
            GL32C.glDeleteProgram(program)
            throw OpenGlException("Unable to build shader program $label:\n$log")
        }
        return program
    }

    fun discard() {
        GL32C.glDeleteProgram(program)
        GL32C.glDeleteShader(vertexShader)
        GL32C.glDeleteShader(fragmentShader)
    }
}
