/*
 * Remembers the last values this object wrote to one GL context so repeated binds and viewport,
 * scissor, blend and texture calls turn into no-ops. Each setter compares against its cached
 * field, calls GL only on a mismatch, then records the new value. UNKNOWN (-1) matches no GL
 * object name, so the first call after construction or invalidate always reaches GL. Enable flags
 * reuse the same Int fields with DISABLED and ENABLED codes. The cache stays correct only while
 * every change to these states goes through it, or is followed by invalidate or
 * framebufferChangedExternally.
 */
package gg.quavitia.ultralight.opengl

import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL32C

/**
 * Eliminates repeated writes for state already known to be bound in the current OpenGL context.
 *
 * Values default to [UNKNOWN]. After a context loss, manual state rewrite, or another binder
 * touches the state, [invalidate] must be called so the cache does not skip needed writes.
 */
class GlStateCache {
    /** The cached framebuffer name, or a negative value when the cache is unknown. */
    var framebuffer = UNKNOWN
        private set
    /**
     * Readable by callers but only changed through useProgram and invalidate.
     */
    var program = UNKNOWN
        private set
    var vertexArray = UNKNOWN
        private set
    private var viewportWidth = UNKNOWN
    private var viewportHeight = UNKNOWN
    private var scissorEnabled = UNKNOWN
    private var scissorX = UNKNOWN
    private var scissorY = UNKNOWN
    private var scissorWidth = UNKNOWN
    private var scissorHeight = UNKNOWN
    private var blendEnabled = UNKNOWN
    private var activeUnit = UNKNOWN
    /**
     * One slot per unit from 0 to UNITS - 1; a unit outside that range throws
     * ArrayIndexOutOfBoundsException in textureAt and bindTexture.
     */
    private val unitTexture = IntArray(UNITS) { UNKNOWN }

    /** Forgets every cached GL object and enablement after state may have changed unobserved. */
    fun invalidate() {
        framebuffer = UNKNOWN
        program = UNKNOWN
        vertexArray = UNKNOWN
        viewportWidth = UNKNOWN
        viewportHeight = UNKNOWN
        scissorEnabled = UNKNOWN
        scissorX = UNKNOWN
        scissorY = UNKNOWN
        scissorWidth = UNKNOWN
        scissorHeight = UNKNOWN
        blendEnabled = UNKNOWN
        activeUnit = UNKNOWN
        unitTexture.fill(UNKNOWN)
    }

    fun bindFramebuffer(name: Int) {
        if (framebuffer == name) {
            return
        }
        // GL_FRAMEBUFFER sets both the draw and the read binding, and the single cached name
        // stands for both.
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, name)
        framebuffer = name
    }

    /** Marks only the framebuffer binding dirty after an external framebuffer operation. */
    fun framebufferChangedExternally() {
        framebuffer = UNKNOWN
    }

    fun useProgram(name: Int) {
        if (program == name) {
            return
        }
        GL32C.glUseProgram(name)
        program = name
    }

    fun bindVertexArray(name: Int) {
        if (vertexArray == name) {
            return
        }
        GL32C.glBindVertexArray(name)
        vertexArray = name
    }

    fun viewport(width: Int, height: Int) {
        if (viewportWidth == width && viewportHeight == height) {
            return
        }
        // The origin is always 0,0 and only the size is cached, so viewport(800, 600) called twice
        // issues one glViewport.
        GL32C.glViewport(0, 0, width, height)
        viewportWidth = width
        viewportHeight = height
    }

    fun disableScissor() {
        if (scissorEnabled == DISABLED) {
            return
        }
        GL32C.glDisable(GL32C.GL_SCISSOR_TEST)
        scissorEnabled = DISABLED
    }

    fun scissor(x: Int, y: Int, width: Int, height: Int) {
        // Enablement is checked apart from the rectangle, so disableScissor followed by scissor
        // with the same rectangle only re-enables and sends no glScissor.
        if (scissorEnabled != ENABLED) {
            GL32C.glEnable(GL32C.GL_SCISSOR_TEST)
            scissorEnabled = ENABLED
        }
        // disableScissor leaves these fields alone, so the rectangle is remembered across disable
        // and enable.
        if (scissorX == x && scissorY == y && scissorWidth == width && scissorHeight == height) {
            return
        }
        GL32C.glScissor(x, y, width, height)
        scissorX = x
        scissorY = y
        scissorWidth = width
        scissorHeight = height
    }

    fun blend(enabled: Boolean) {
        val wanted = if (enabled) ENABLED else DISABLED
        if (blendEnabled == wanted) {
            return
        }
        if (enabled) {
            GL32C.glEnable(GL11C.GL_BLEND)
        } else {
            GL32C.glDisable(GL11C.GL_BLEND)
        }
        blendEnabled = wanted
    }

    /**
     * Reads only the cache and never queries GL; the result is -1 when the unit's binding is
     * unknown.
     */
    fun textureAt(unit: Int): Int = unitTexture[unit]

    fun bindTexture(unit: Int, texture: Int) {
        if (unitTexture[unit] == texture) {
            return
        }
        // The active unit is switched only when needed and is left on the last unit used. For
        // example, bindTexture(1, 5) then bindTexture(1, 7) issue one glActiveTexture(GL_TEXTURE0
        // + 1) and two glBindTexture calls.
        if (activeUnit != unit) {
            GL32C.glActiveTexture(GL32C.GL_TEXTURE0 + unit)
            activeUnit = unit
        }
        // Only the GL_TEXTURE_2D target is tracked per unit.
        GL32C.glBindTexture(GL11C.GL_TEXTURE_2D, texture)
        unitTexture[unit] = texture
    }

    companion object {
        /**
         * Sets the size of unitTexture and so the range of valid unit indexes.
         */
        const val UNITS = 3
        private const val UNKNOWN = -1
        private const val DISABLED = 0
        private const val ENABLED = 1
    }
}
