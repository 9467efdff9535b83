package gg.quavitia.ultralight.opengl

/** Failure reported by the OpenGL adapter. */
class OpenGlException(message: String) : RuntimeException(message)
