package gg.quavitia.ultralight.opengl

/**
 * Supplies GLSL source by resource name.
 */
public fun interface GlShaderSource {
    /**
     * Returns the complete source for [resourceName].
     */
    public fun load(resourceName: String): String
}
