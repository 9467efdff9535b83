/*
 * Immutable OpenGL driver settings: MSAA samples, error checking and shader source.
 */
package gg.quavitia.ultralight.opengl

public data class GlGpuDriverOptions(
    val msaaSamples: Int = 0,
    val checkErrors: Boolean = false,
    val shaderSource: GlShaderSource? = null,
)
