/*
 * Turns vertex and fragment shader text into linked GL program names. Text comes from a
 * GlShaderSource, and bundled wraps resource lookups under the shader resource root. program runs
 * compile on each stage and then link, deleting stage objects on every failure path, so the caller
 * gets either a program name or an OpenGlException. start issues the same GL calls but hands the
 * program and both stage names back in a GlProgramBuild. Every GL call here needs a context
 * current on the calling thread.
 */
package gg.quavitia.ultralight.opengl

import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL32C

/**
 * Compiles and links shader programs from bundled shader resources or a caller-supplied
 * [GlShaderSource].
 */
object GlShaders {
    private const val RESOURCE_ROOT = "/gg/quavitia/ultralight/opengl/shaders/"

    /** Shader source that reads bundled resources through [resource]. */
    val bundled: GlShaderSource = GlShaderSource { resource(it) }

    /** Loads one UTF-8 shader artifact from [gg/quavitia/ultralight/opengl/shaders]. */
    fun resource(name: String): String {
        // The path is absolute under RESOURCE_ROOT, so name is relative to the shaders folder, for
        // example "a.vert" resolves to RESOURCE_ROOT + "a.vert".
        val stream = GlShaders::class.java.getResourceAsStream("$RESOURCE_ROOT$name")
            ?: throw OpenGlException("Missing bundled shader resource $name")
        // use closes the stream even when reading throws, and the whole resource is read into
        // memory before decoding.
        return stream.use { String(it.readAllBytes(), Charsets.UTF_8) }
    }

    /** Compiles one shader and retains its exact compiler log on failure. */
    fun compile(type: Int, source: String, label: String): Int {
        val shader = GL32C.glCreateShader(type)
        GL32C.glShaderSource(shader, source)
        GL32C.glCompileShader(shader)
        // The info log belongs to the shader object, so it is read before glDeleteShader frees it.
        if (GL32C.glGetShaderi(shader, GL32C.GL_COMPILE_STATUS) == GL11C.GL_FALSE) {
            val log = GL32C.glGetShaderInfoLog(shader)
            GL32C.glDeleteShader(shader)
            throw OpenGlException("Unable to compile shader $label:\n$log")
        }
        return shader
    }

    /**
     * Attaches and links both shader stages, binding [attributes] to locations in order.
     *
     * Intermediate shader objects are detached and deleted once linking has finished.
     * A failed link deletes both the program and its shader stages.
     */
    fun link(vertex: Int, fragment: Int, attributes: List<String>, label: String): Int {
        val program = GL32C.glCreateProgram()
        GL32C.glAttachShader(program, vertex)
        GL32C.glAttachShader(program, fragment)
        // Bindings only take effect if made before glLinkProgram, and the list index becomes the
        // location, so ["pos", "uv"] puts pos at 0 and uv at 1.
        attributes.forEachIndexed { index, name -> GL32C.glBindAttribLocation(program, index, name) }
        GL32C.glLinkProgram(program)
        val linked = GL32C.glGetProgrami(program, GL32C.GL_LINK_STATUS) != GL11C.GL_FALSE
        // The log must be fetched before the program can be deleted below, and it stays empty when
        // linking succeeded.
        val log = if (linked) "" else GL32C.glGetProgramInfoLog(program)
        // Both stages are released whether or not linking succeeded; a linked program keeps its
        // executable without them, so the caller ends up owning only the program name.
        GL32C.glDetachShader(program, vertex)
        GL32C.glDetachShader(program, fragment)
        GL32C.glDeleteShader(vertex)
        GL32C.glDeleteShader(fragment)
        if (!linked) {
            GL32C.glDeleteProgram(program)
            throw OpenGlException("Unable to link shader program $label:\n$log")
        }
        return program
    }

    /** Compiles, attaches, and links a program without querying compile or link status. */
    internal fun start(
        source: GlShaderSource,
        vertexResource: String,
        fragmentResource: String,
        attributes: List<String>
    ): GlProgramBuild {
        // Both sources are loaded before any shader object exists, so a load failure leaks none.
        val vertexSource = source.load(vertexResource)
        val fragmentSource = source.load(fragmentResource)
        val vertex = GL32C.glCreateShader(GL32C.GL_VERTEX_SHADER)
        GL32C.glShaderSource(vertex, vertexSource)
        GL32C.glCompileShader(vertex)
        val fragment = GL32C.glCreateShader(GL32C.GL_FRAGMENT_SHADER)
        GL32C.glShaderSource(fragment, fragmentSource)
        GL32C.glCompileShader(fragment)
        val program = GL32C.glCreateProgram()
        GL32C.glAttachShader(program, vertex)
        GL32C.glAttachShader(program, fragment)
        attributes.forEachIndexed { index, name -> GL32C.glBindAttribLocation(program, index, name) }
        GL32C.glLinkProgram(program)
        // The stage names are returned alongside the program so they stay reachable after this
        // call, and the label joins both resource names.
        return GlProgramBuild(program, vertex, fragment, "$vertexResource + $fragmentResource")
    }

    /** Loads, compiles, and links a vertex/fragment resource pair in one synchronous operation. */
    fun program(
        source: GlShaderSource,
        vertexResource: String,
        fragmentResource: String,
        attributes: List<String>
    ): Int {
        val vertex = compile(GL32C.GL_VERTEX_SHADER, source.load(vertexResource), vertexResource)
        // If the fragment stage fails, the vertex shader compiled just before is deleted before
        // rethrowing; a vertex failure needs no cleanup here because compile already deleted that
        // shader.
        val fragment = try {
            compile(GL32C.GL_FRAGMENT_SHADER, source.load(fragmentResource), fragmentResource)
        } catch (error: OpenGlException) {
            GL32C.glDeleteShader(vertex)
            throw error
        }
        // link takes over both stage names and deletes them on success and on failure.
        return link(vertex, fragment, attributes, "$vertexResource + $fragmentResource")
    }
}
