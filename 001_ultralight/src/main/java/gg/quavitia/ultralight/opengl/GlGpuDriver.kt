/*
 * Implements the GPU driver callbacks on OpenGL, turning Ultralight's texture, render buffer,
 * geometry and command-list callbacks into GL objects and draw calls. Each kind of object lives in
 * a handle table keyed by its Ultralight id, and a texture records the render buffer that draws
 * into it so that sampling it first resolves multisampling. Command lists are only queued by
 * updateCommandList; drawCommandList later replays them through a state cache that skips redundant
 * binds and must be invalidated whenever GL is changed behind its back. Shader programs are
 * compiled eagerly when parallel compilation exists and are otherwise linked on first draw; close
 * deletes everything.
 */
package gg.quavitia.ultralight.opengl

import gg.quavitia.ultralight.Bitmap
import gg.quavitia.ultralight.BitmapFormat
import gg.quavitia.ultralight.RenderTarget
import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.gpu.BaseGpuDriver
import gg.quavitia.ultralight.gpu.CommandList
import gg.quavitia.ultralight.gpu.CommandType
import gg.quavitia.ultralight.gpu.GpuCommand
import gg.quavitia.ultralight.gpu.IndexBuffer
import gg.quavitia.ultralight.gpu.RenderBuffer
import gg.quavitia.ultralight.gpu.ShaderType
import gg.quavitia.ultralight.gpu.VertexAttributeType
import gg.quavitia.ultralight.gpu.VertexBuffer
import gg.quavitia.ultralight.gpu.VertexBufferFormat

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

import org.lwjgl.opengl.ARBParallelShaderCompile
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL12C
import org.lwjgl.opengl.GL13C
import org.lwjgl.opengl.GL14C
import org.lwjgl.opengl.GL15C
import org.lwjgl.opengl.GL20C
import org.lwjgl.opengl.GL30C
import org.lwjgl.opengl.GL31C
import org.lwjgl.opengl.KHRParallelShaderCompile

/**
 * Every member issues GL calls directly, so each must run on the thread where the target OpenGL
 * context is current, including the constructor when parallel compilation is to start eagerly.
 */
public class GlGpuDriver(
    public val options: GlGpuDriverOptions = GlGpuDriverOptions(),
) : BaseGpuDriver(), AutoCloseable {

    /**
     * Ultralight texture ids (slot 0 means "no texture") mapped to their GL names and bookkeeping.
     */
    private val textures = GlHandleTable<GlTextureEntry>()

    /**
     * Render buffer ids mapped to their framebuffers; id 0 stands for the default framebuffer and
     * is never stored.
     */
    private val renderBuffers = GlHandleTable<GlRenderBufferEntry>()

    /**
     * Geometry ids mapped to the vertex array, vertex buffer and index buffer created for them.
     */
    private val geometries = GlHandleTable<GlGeometryEntry>()

    /**
     * Commands appended by updateCommandList and held until drawCommandList replays and clears
     * them.
     */
    private val queue = GlCommandQueue()

    /**
     * Tracks bound GL state to skip redundant calls; any code that binds framebuffers, programs or
     * textures without it must invalidate or notify it.
     */
    private val cache = GlStateCache()

    /** Per [ShaderType] programs, linked on first use. */
    private val programs = arrayOfNulls<GlShaderProgram>(ShaderType.entries.size)

    /**
     * Builds started eagerly in the constructor when parallel shader compilation is available. A slot
     * is claimed and cleared by the first [program] call asking for its [ShaderType].
     */
    private val programBuilds = arrayOfNulls<GlProgramBuild>(ShaderType.entries.size)

    /** Draws [drawRenderTarget]'s quad. Created on first use. */
    private var presenter: GlPresenter? = null

    /** Seeds the time uniform so it counts seconds since the driver was created. */
    private val startNanos: Long = System.nanoTime()

    /**
     * Shader sources from the options when given, else the bundled set.
     */
    private val shaders: GlShaderSource = options.shaderSource ?: GlShaders.bundled

    /** Native scratch memory for the matrix uploaded to the shaders. */
    private val scratchArena: Arena = Arena.ofShared()

    /**
     * Sixteen floats, 64 bytes, aligned to 16, handed by address to nglUniformMatrix4fv; freed
     * when close closes scratchArena.
     */
    private val matrixScratch: MemorySegment = scratchArena.allocate(16 * Float.SIZE_BYTES.toLong(), 16)

    /** Work arrays for [GlProjection.compute]. */
    private val projectionArray = FloatArray(16)
    private val transformArray = FloatArray(16)
    private val productArray = FloatArray(16)

    /**
     * Computed lazily by effectiveSamples on the first render buffer, since reading GL_MAX_SAMPLES
     * needs a current context.
     */
    private var samples: Int = UNSET_SAMPLES

    init {
        // Runs in the constructor, so eager builds only start if a context is already current;
        // otherwise program falls back to building on demand.
        startProgramBuilds()
    }

    /** True while queued commands are waiting for [drawCommandList]. */
    public val hasCommandsPending: Boolean
        get() = queue.count > 0

    /**
     * Executes the queued [GpuCommand]s on the current OpenGL context, then resolves multisampled
     * render buffers.
     */
    public fun drawCommandList() {
        if (queue.count == 0) return
        // Other GL users may have changed state since the last batch, so the cache forgets what it
        // believes is bound and re-issues every bind.
        cache.invalidate()
        GL11C.glDisable(GL11C.GL_DEPTH_TEST)
        GL11C.glDisable(GL11C.GL_CULL_FACE)
        GL11C.glDisable(GL11C.GL_STENCIL_TEST)
        GL11C.glColorMask(true, true, true, true)
        // Premultiplied-alpha blending.
        GL11C.glBlendFunc(GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA)
        GL14C.glBlendEquation(GL14C.GL_FUNC_ADD)
        // One-byte unpack alignment lets texture uploads use rows of any width without padding
        // assumptions.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1)

        val commands = queue.commands
        var i = 0
        val n = commands.size
        // Commands run strictly in queue order, because clears and draws into the same render
        // buffer depend on each other.
        while (i < n) {
            val command = commands[i]
            when (command.type) {
                CommandType.CLEAR_RENDER_BUFFER -> clearRenderBuffer(command)
                CommandType.DRAW_GEOMETRY -> drawGeometry(command)
            }
            i++
        }
        // Cleared before resolving so a failure in resolveAll does not leave the same commands to
        // be replayed again.
        queue.clear()
        // Resolve multisampled buffers, then leave the default framebuffer bound.
        resolveAll()
        cache.bindFramebuffer(0)
        if (options.checkErrors) reportGlErrors("drawCommandList")
    }

    /**
     * Draws [target] as a quad in the region ([x], [y], [width], [height]) of a
     * [framebufferWidth] x [framebufferHeight] framebuffer, sampling the target's
     * [RenderTarget.uvCoords] region.
     */
    public fun drawRenderTarget(
        target: RenderTarget,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        framebufferWidth: Int,
        framebufferHeight: Int,
    ) {
        if (target.isEmpty) return
        val entry = textures.get(target.textureId) ?: return
        resolve(entry.renderBufferId)
        // The presenter is created lazily so a driver that never presents does not allocate its GL
        // objects.
        val quad = presenter ?: GlPresenter().also { presenter = it }
        quad.draw(entry.name, x, y, width, height, framebufferWidth, framebufferHeight, target.uvCoords)
        // The presenter binds its own program and state outside the cache, so the cache is reset
        // afterwards.
        cache.invalidate()
        if (options.checkErrors) reportGlErrors("drawRenderTarget")
    }

    /**
     * The OpenGL texture name backing [target], with its render buffer resolved first, or `0` when the
     * target's texture is unknown.
     */
    public fun textureOf(target: RenderTarget): Int {
        // Unknown ids yield 0 rather than throwing, so callers must treat 0 as no texture.
        val entry = textures.get(target.textureId) ?: return 0
        resolve(entry.renderBufferId)
        // The resolve blit binds framebuffers directly, so the cache is reset before the name is
        // handed to outside code.
        cache.invalidate()
        return entry.name
    }

    // region Textures

    override fun createTexture(textureId: Int, bitmap: Bitmap) {
        if (bitmap.isEmpty) {
            // An empty bitmap carries only its size: allocate a texture for the view's commands to
            // draw into.
            createRenderTargetTexture(textureId, bitmap.width, bitmap.height)
        } else {
            val format = bitmap.format
            val rowBytes = bitmap.rowBytes
            // Unlocking sits in finally so the bitmap is released even when the GL upload throws.
            val pixels = bitmap.lockPixels()
            try {
                createPixelTexture(textureId, bitmap.width, bitmap.height, format, rowBytes, pixels)
            } finally {
                bitmap.unlockPixels()
            }
        }
    }

    override fun updateTexture(textureId: Int, bitmap: Bitmap) {
        // Empty bitmaps back render targets whose contents come only from draws, so there are no
        // pixels to upload.
        if (bitmap.isEmpty) return
        val format = bitmap.format
        val rowBytes = bitmap.rowBytes
        val pixels = bitmap.lockPixels()
        try {
            updatePixelTexture(textureId, bitmap.width, bitmap.height, format, rowBytes, pixels)
        } finally {
            bitmap.unlockPixels()
        }
    }

    override fun destroyTexture(textureId: Int) {
        val entry = textures.remove(textureId) ?: return
        GL11C.glDeleteTextures(entry.name)
    }

    internal fun createPixelTexture(
        textureId: Int,
        width: Int,
        height: Int,
        format: BitmapFormat,
        rowBytes: Int,
        pixels: MemorySegment,
    ) {
        // Deleting any old texture under the same id first keeps a reused id from leaking its
        // previous GL name.
        destroyTexture(textureId)
        val name = GL11C.glGenTextures()
        // Unit 0 is bound directly, bypassing the cache; drawCommandList invalidates the cache
        // before it relies on unit bindings again.
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0)
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, name)
        setTextureParameters()
        uploadPixels(width, height, format, rowBytes, pixels, replace = true)
        textures.set(textureId, GlTextureEntry(name, width, height, false))
    }

    internal fun createRenderTargetTexture(textureId: Int, width: Int, height: Int) {
        destroyTexture(textureId)
        val name = GL11C.glGenTextures()
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0)
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, name)
        setTextureParameters()
        // Passing a null pointer (0L) allocates storage of the given size without uploading
        // pixels; draws fill it later.
        GL11C.glTexImage2D(
            GL11C.GL_TEXTURE_2D,
            0,
            GL11C.GL_RGBA8,
            width,
            height,
            0,
            GL12C.GL_BGRA,
            GL11C.GL_UNSIGNED_BYTE,
            0L,
        )
        textures.set(textureId, GlTextureEntry(name, width, height, true))
    }

    internal fun updatePixelTexture(
        textureId: Int,
        width: Int,
        height: Int,
        format: BitmapFormat,
        rowBytes: Int,
        pixels: MemorySegment,
    ) {
        // Updates to ids that were never created are silently ignored.
        val entry = textures.get(textureId) ?: return
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0)
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, entry.name)
        // Same-size updates reuse the existing storage via glTexSubImage2D; a size change
        // reallocates, e.g. 256x256 to 512x256 takes the glTexImage2D path.
        val reallocate = entry.width != width || entry.height != height
        uploadPixels(width, height, format, rowBytes, pixels, reallocate)
        entry.width = width
        entry.height = height
    }

    private fun setTextureParameters() {
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR)
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR)
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE)
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE)
    }

    private fun uploadPixels(
        width: Int,
        height: Int,
        format: BitmapFormat,
        rowBytes: Int,
        pixels: MemorySegment,
        replace: Boolean,
    ) {
        // A8 bitmaps hold one byte per pixel and are stored as a single red channel; every other
        // format is treated as 4-byte BGRA.
        val bpp = if (format == BitmapFormat.A8_UNORM) 1 else 4
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1)
        // GL row length is counted in pixels, not bytes: a BGRA bitmap with rowBytes 1024 gives
        // 256, so a 250-pixel-wide image skips 6 padding pixels at the end of each row.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, rowBytes / bpp)
        val internalFormat = if (format == BitmapFormat.A8_UNORM) GL30C.GL_R8 else GL11C.GL_RGBA8
        val glFormat = if (format == BitmapFormat.A8_UNORM) GL11C.GL_RED else GL12C.GL_BGRA
        val address = pixels.address()
        if (replace) {
            GL11C.glTexImage2D(
                GL11C.GL_TEXTURE_2D,
                0,
                internalFormat,
                width,
                height,
                0,
                glFormat,
                GL11C.GL_UNSIGNED_BYTE,
                address,
            )
        } else {
            GL11C.glTexSubImage2D(
                GL11C.GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                glFormat,
                GL11C.GL_UNSIGNED_BYTE,
                address,
            )
        }
        // Reset so later uploads that assume tightly packed rows are not read with this bitmap's
        // stride.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0)
    }

    // endregion

    // region Render buffers

    override fun createRenderBuffer(renderBufferId: Int, buffer: RenderBuffer) {
        // Recreating an existing id deletes its old framebuffers first instead of leaking them.
        destroyRenderBuffer(renderBufferId)
        // The texture must already exist: its GL name is the color attachment and its size sizes
        // the multisampled storage.
        val textureEntry = textures.get(buffer.textureId)
            ?: throw OpenGlException("Render buffer $renderBufferId refers to unknown texture ${buffer.textureId}")

        val framebuffer = GL30C.glGenFramebuffers()
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer)
        GL30C.glFramebufferTexture2D(
            GL30C.GL_FRAMEBUFFER,
            GL30C.GL_COLOR_ATTACHMENT0,
            GL11C.GL_TEXTURE_2D,
            textureEntry.name,
            0,
        )
        // Passing only the new framebuffer means a failure deletes just that object before
        // throwing.
        checkFramebuffer("render buffer $renderBufferId", framebuffer, 0, 0)

        var multisampled = 0
        var multisampledRenderbuffer = 0
        val samples = effectiveSamples()
        // With multisampling the view draws into a separate multisampled renderbuffer that resolve
        // later blits into the texture's framebuffer.
        if (samples > 1) {
            multisampledRenderbuffer = GL30C.glGenRenderbuffers()
            GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, multisampledRenderbuffer)
            GL30C.glRenderbufferStorageMultisample(
                GL30C.GL_RENDERBUFFER,
                samples,
                GL11C.GL_RGBA8,
                textureEntry.width,
                textureEntry.height,
            )
            multisampled = GL30C.glGenFramebuffers()
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, multisampled)
            GL30C.glFramebufferRenderbuffer(
                GL30C.GL_FRAMEBUFFER,
                GL30C.GL_COLOR_ATTACHMENT0,
                GL30C.GL_RENDERBUFFER,
                multisampledRenderbuffer,
            )
            // On failure all three objects created so far are deleted before the exception
            // propagates.
            checkFramebuffer(
                "multisampled render buffer $renderBufferId",
                framebuffer,
                multisampled,
                multisampledRenderbuffer,
            )
        }

        renderBuffers.set(
            renderBufferId,
            GlRenderBufferEntry(
                buffer.textureId,
                textureEntry.width,
                textureEntry.height,
                framebuffer,
                multisampled,
                multisampledRenderbuffer,
            ),
        )
        // The back link lets sampledTexture and drawRenderTarget resolve this buffer before its
        // texture is read.
        textureEntry.renderBufferId = renderBufferId
        // Framebuffers were bound with raw GL calls above, so the cache's recorded binding is
        // stale.
        cache.framebufferChangedExternally()
    }

    override fun destroyRenderBuffer(renderBufferId: Int) {
        val entry = renderBuffers.remove(renderBufferId) ?: return
        deleteFramebuffers(entry.framebuffer, entry.multisampledFramebuffer, entry.multisampledRenderbuffer)
        val textureEntry = textures.get(entry.textureId)
        // The link is cleared only if it still points here, since a newer render buffer may have
        // taken over the same texture.
        if (textureEntry != null && textureEntry.renderBufferId == renderBufferId) {
            textureEntry.renderBufferId = 0
        }
        cache.framebufferChangedExternally()
    }

    private fun effectiveSamples(): Int {
        if (samples == UNSET_SAMPLES) {
            // Values of 1 or less turn multisampling off (0); larger requests are clamped to the
            // GPU limit, e.g. 8 requested with GL_MAX_SAMPLES 4 gives 4. The result is never
            // recomputed.
            samples =
                if (options.msaaSamples <= 1) {
                    0
                } else {
                    minOf(options.msaaSamples, GL11C.glGetInteger(GL30C.GL_MAX_SAMPLES))
                }
        }
        return samples
    }

    /**
     * Throws [OpenGlException] when the bound framebuffer is incomplete, after deleting the given
     * framebuffers and renderbuffer.
     */
    private fun checkFramebuffer(label: String, framebuffer: Int, multisampled: Int, renderbuffer: Int) {
        // Checks whatever framebuffer is currently bound, so callers must bind the one being
        // validated right before calling.
        val status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER)
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            deleteFramebuffers(framebuffer, multisampled, renderbuffer)
            throw OpenGlException(
                "The framebuffer of $label is incomplete (status 0x${status.toString(16)}); " +
                    "this usually means the view is larger than the GPU supports",
            )
        }
    }

    private fun deleteFramebuffers(framebuffer: Int, multisampled: Int, renderbuffer: Int) {
        // Zero ids mean the object was never created and are skipped, so the same helper serves
        // partial and full cleanup.
        if (framebuffer != 0) GL30C.glDeleteFramebuffers(framebuffer)
        if (multisampled != 0) GL30C.glDeleteFramebuffers(multisampled)
        if (renderbuffer != 0) GL30C.glDeleteRenderbuffers(renderbuffer)
    }

    private fun resolve(renderBufferId: Int) {
        // Only buffers drawn into since their last resolve are blitted; ids without an entry,
        // including 0, are ignored.
        val entry = renderBuffers.get(renderBufferId) ?: return
        if (!entry.needsResolve) return
        // The scissor test also clips blits, so it is turned off to copy the whole image.
        cache.disableScissor()
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, entry.multisampledFramebuffer)
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, entry.framebuffer)
        // The full width and height are copied 1:1 from the multisampled framebuffer into the
        // texture's framebuffer.
        GL30C.glBlitFramebuffer(
            0,
            0,
            entry.width,
            entry.height,
            0,
            0,
            entry.width,
            entry.height,
            GL11C.GL_COLOR_BUFFER_BIT,
            GL11C.GL_NEAREST,
        )
        cache.framebufferChangedExternally()
        entry.needsResolve = false
    }

    private fun resolveAll() {
        // Id 0 is never a stored render buffer, so the scan starts at 1 and runs to the table's
        // current size.
        var id = 1
        val size = renderBuffers.size
        while (id < size) {
            val entry = renderBuffers.get(id)
            if (entry != null && entry.needsResolve) resolve(id)
            id++
        }
    }

    // endregion

    // region Geometry

    override fun createGeometry(geometryId: Int, vertices: VertexBuffer, indices: IndexBuffer) {
        createGeometryRaw(geometryId, vertices.format, vertices.data, indices.data)
    }

    override fun updateGeometry(geometryId: Int, vertices: VertexBuffer, indices: IndexBuffer) {
        updateGeometryRaw(geometryId, vertices.data, indices.data)
    }

    override fun destroyGeometry(geometryId: Int) {
        val entry = geometries.remove(geometryId) ?: return
        GL30C.glDeleteVertexArrays(entry.vertexArray)
        GL15C.glDeleteBuffers(entry.vertexBuffer)
        GL15C.glDeleteBuffers(entry.indexBuffer)
        cache.invalidate()
    }

    /**
     * Creates the vertex array, vertex buffer and index buffer of [geometryId] from raw vertex and
     * index data laid out as [format] describes.
     */
    internal fun createGeometryRaw(
        geometryId: Int,
        format: VertexBufferFormat,
        vertexData: MemorySegment,
        indexData: MemorySegment,
    ) {
        destroyGeometry(geometryId)

        // The vertex array is bound before either buffer so the attribute layout and the element
        // buffer are recorded in it.
        val vao = GL30C.glGenVertexArrays()
        val vbo = GL15C.glGenBuffers()
        val ibo = GL15C.glGenBuffers()
        GL30C.glBindVertexArray(vao)

        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo)
        GL15C.nglBufferData(
            GL15C.GL_ARRAY_BUFFER,
            vertexData.byteSize(),
            vertexData.address(),
            GL15C.GL_DYNAMIC_DRAW,
        )
        // Attribute locations are the positions in the format's attribute list; non-float
        // attributes are unsigned bytes normalized to 0..1.
        format.attributes.forEachIndexed { location, attribute
            ->
            GL20C.glEnableVertexAttribArray(location)
            val isFloat = attribute.type == VertexAttributeType.FLOAT
            GL20C.glVertexAttribPointer(
                location,
                attribute.componentCount,
                if (isFloat) GL11C.GL_FLOAT else GL11C.GL_UNSIGNED_BYTE,
                !isFloat,
                format.stride,
                attribute.offset.toLong(),
            )
        }

        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ibo)
        GL15C.nglBufferData(
            GL15C.GL_ELEMENT_ARRAY_BUFFER,
            indexData.byteSize(),
            indexData.address(),
            GL15C.GL_STATIC_DRAW,
        )

        // The vertex array is unbound before the array buffer; the element buffer binding belongs
        // to the vertex array and therefore stays recorded.
        GL30C.glBindVertexArray(0)
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0)

        geometries.set(geometryId, GlGeometryEntry(vao, vbo, ibo).apply {
            vertexBytes = vertexData.byteSize()
            indexBytes = indexData.byteSize()
        })
        // Vertex arrays and buffers were bound outside the cache, so its view is reset.
        cache.invalidate()
    }

    internal fun updateGeometryRaw(geometryId: Int, vertexData: MemorySegment, indexData: MemorySegment) {
        // Updates to unknown geometry ids are ignored.
        val entry = geometries.get(geometryId) ?: return
        entry.vertexBytes = uploadBuffer(entry.vertexBuffer, entry.vertexBytes, vertexData, GL15C.GL_DYNAMIC_DRAW)
        entry.indexBytes = uploadBuffer(entry.indexBuffer, entry.indexBytes, indexData, GL15C.GL_STATIC_DRAW)
    }

    /**
     * Uploads [data] into [buffer] in place when its size is unchanged, otherwise reallocates it;
     * returns the new size in bytes.
     */
    private fun uploadBuffer(buffer: Int, currentBytes: Long, data: MemorySegment, usage: Int): Long {
        val size = data.byteSize()
        // The copy-write target is used so the currently bound vertex array's element buffer
        // binding is left untouched.
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, buffer)
        // Same size overwrites in place, e.g. 4096 bytes into a 4096-byte buffer; 8192 bytes
        // reallocates and 8192 becomes the stored size.
        if (size == currentBytes) {
            GL15C.nglBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, 0L, size, data.address())
        } else {
            GL15C.nglBufferData(GL31C.GL_COPY_WRITE_BUFFER, size, data.address(), usage)
        }
        return size
    }

    override fun updateCommandList(list: CommandList) {
        // Lists accumulate until drawCommandList runs, so several updates in a row are replayed
        // together in order.
        queue.append(list)
    }

    // endregion

    // region Command execution

    private fun clearRenderBuffer(command: GpuCommand) {
        // Clears aimed at unknown render buffers are dropped.
        val entry = renderBuffers.get(command.state.renderBufferId) ?: return
        bindRenderBuffer(entry)
        // glClear respects the scissor rectangle, so it is disabled to clear the whole buffer.
        cache.disableScissor()
        // Transparent clear.
        GL11C.glClearColor(0f, 0f, 0f, 0f)
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT)
    }

    private fun bindRenderBuffer(entry: GlRenderBufferEntry) {
        cache.bindFramebuffer(entry.drawFramebuffer)
        // Drawing into a multisampled buffer marks it so the next read or resolveAll blits it to
        // its texture.
        if (entry.multisampledFramebuffer != 0) entry.needsResolve = true
    }

    private fun drawGeometry(command: GpuCommand) {
        val state = command.state
        val geometry = geometries.get(command.geometryId) ?: return
        // A nonzero render buffer id that no longer exists skips the draw instead of drawing to
        // the screen.
        val written = if (state.renderBufferId == 0) null else (renderBuffers.get(state.renderBufferId) ?: return)
        // The program is fetched before any binds, because linking a new one invalidates the
        // cache.
        val program = program(state.shaderType)

        // Resolve the three sampler slots to GL names (slot 0 is "no texture"). A render-target
        // texture has its render buffer resolved first.
        val tex0 = sampledTexture(state.texture1Id)
        val tex1 = sampledTexture(state.texture2Id)
        val tex2 = sampledTexture(state.texture3Id)

        if (written == null) {
            cache.bindFramebuffer(0)
        } else {
            bindRenderBuffer(written)
        }
        cache.viewport(state.viewportWidth, state.viewportHeight)
        cache.useProgram(program.name)
        uploadUniforms(
            program,
            state.nativeSegment,
            state.viewportWidth,
            state.viewportHeight,
            flipClipSpace = state.renderBufferId != 0,
            clipSize = state.clipSize,
        )
        cache.bindVertexArray(geometry.vertexArray)

        // An absent texture keeps the unit's current binding, unless that binding is the texture
        // being drawn into, which is unbound.
        val framebufferTexture = if (written == null) 0 else (textures.get(written.textureId)?.name ?: 0)
        bindSampled(0, tex0, framebufferTexture)
        bindSampled(1, tex1, framebufferTexture)
        bindSampled(2, tex2, framebufferTexture)

        if (state.enableScissor) {
            val rect = state.scissorRect
            // The scissor rect is top-left based; the default framebuffer's origin is bottom-left.
            val glY = if (state.renderBufferId == 0) state.viewportHeight - rect.bottom else rect.top
            cache.scissor(rect.left, glY, rect.right - rect.left, rect.bottom - rect.top)
        } else {
            cache.disableScissor()
        }
        cache.blend(state.enableBlend)

        GL11C.glDrawElements(
            GL11C.GL_TRIANGLES,
            command.indicesCount,
            GL11C.GL_UNSIGNED_INT,
            command.indicesOffset.toLong() * Int.SIZE_BYTES,
        )
    }

    /**
     * Binds [textureName] to [unit], or, when the slot is "no texture", unbinds the unit if it still
     * holds [framebufferTexture].
     */
    private fun bindSampled(unit: Int, textureName: Int, framebufferTexture: Int) {
        when {
            textureName != 0 -> cache.bindTexture(unit, textureName)

            // Leaving the render target bound for sampling while drawing into it would create a
            // read-write feedback loop.
            framebufferTexture != 0 && cache.textureAt(unit) == framebufferTexture ->
                cache.bindTexture(unit, 0)
        }
    }

    /** The GL name for [textureId], resolving its render buffer first, or 0. */
    private fun sampledTexture(textureId: Int): Int {
        // Slot 0 means no texture, and unknown ids also give 0, which bindSampled treats as
        // absent.
        if (textureId == 0) return 0
        val entry = textures.get(textureId) ?: return 0
        if (entry.renderBufferId != 0) resolve(entry.renderBufferId)
        return entry.name
    }

    private fun uploadUniforms(
        program: GlShaderProgram,
        state: MemorySegment,
        viewportWidth: Int,
        viewportHeight: Int,
        flipClipSpace: Boolean,
        clipSize: Int,
    ) {
        // Elapsed seconds and the viewport size.
        val elapsed = (System.nanoTime() - startNanos) / 1e9f
        GL20C.glUniform4f(program.state, elapsed, viewportWidth.toFloat(), viewportHeight.toFloat(), 1f)
        // The projection is built from the state segment starting at byte 8 and written into
        // matrixScratch, using the three work arrays so no arrays are allocated per draw.
        GlProjection.compute(
            state,
            8L,
            viewportWidth,
            viewportHeight,
            flipClipSpace,
            matrixScratch,
            projectionArray,
            transformArray,
            productArray,
        )
        GL20C.nglUniformMatrix4fv(program.transform, 1, false, matrixScratch.address())

        val address = state.address()
        // The remaining uniforms are read straight from the state segment at fixed byte offsets,
        // so the segment layout must match these offsets.
        GL20C.nglUniform4fv(program.scalar4, 2, address + 92L)
        GL20C.nglUniform4fv(program.vector, 8, address + 124L)
        GL30C.glUniform1ui(program.clipSize, clipSize)
        // Clip matrices are uploaded only when there are any; the count uniform alone tells the
        // shader how many to use.
        if (clipSize > 0) {
            GL20C.nglUniformMatrix4fv(program.clip, clipSize, false, address + 256L)
        }
    }

    /** The program for [type], claiming its eagerly-started [programBuilds] build and waiting on it. */
    private fun program(type: ShaderType): GlShaderProgram {
        programs[type.ordinal]?.let { return it }
        val build =
            programBuilds[type.ordinal] ?: run {
                // No eager build: start one now.
                startProgram(type)
            }
        val handle = build.await()
        // The build slot is cleared so a finished build is never awaited twice or discarded by
        // close.
        programBuilds[type.ordinal] = null

        val created = GlShaderProgram(handle, type == ShaderType.FILL)
        programs[type.ordinal] = created
        // The cache's view of the current GL state can no longer be trusted.
        cache.invalidate()
        return created
    }

    private fun startProgram(type: ShaderType): GlProgramBuild =
        when (type) {
            ShaderType.FILL ->
                GlShaders.start(
                    shaders,
                    "quad.vert.glsl",
                    "fill.frag.glsl",
                    QUAD_ATTRIBUTES,
                )

            ShaderType.FILL_PATH ->
                GlShaders.start(
                    shaders,
                    "path.vert.glsl",
                    "fill_path.frag.glsl",
                    PATH_ATTRIBUTES,
                )
        }

    /**
     * When parallel shader compilation is supported, opts into it and starts every [ShaderType] build
     * at once.
     */
    private fun startProgramBuilds() {
        try {
            val capabilities = GL.getCapabilities()
            when {
                // KHR is preferred over ARB; with neither the method returns and programs are
                // built lazily one at a time.
                capabilities.GL_KHR_parallel_shader_compile ->
                    KHRParallelShaderCompile.glMaxShaderCompilerThreadsKHR(MAX_COMPILER_THREADS)

                capabilities.GL_ARB_parallel_shader_compile ->
                    ARBParallelShaderCompile.glMaxShaderCompilerThreadsARB(MAX_COMPILER_THREADS)

                else -> return
            }
            // Builds are started but not awaited here, letting the driver compile them in parallel
            // until program claims them.
            ShaderType.entries.forEach { programBuilds[it.ordinal] = startProgram(it) }
        } catch (_: IllegalStateException) {
            // No usable context; programs are built on first use.
        }
    }

    // endregion

    /**
     * The GL framebuffer name of render buffer [renderBufferId], resolved first, or 0 when it does
     * not exist.
     */
    internal fun framebufferOf(renderBufferId: Int): Int {
        // Resolving first means the returned framebuffer already holds the finished single-sample
        // image.
        resolve(renderBufferId)
        return renderBuffers.get(renderBufferId)?.framebuffer ?: 0
    }

    /** The GL name behind Ultralight texture [textureId], or 0. */
    internal fun textureNameOf(textureId: Int): Int = textures.get(textureId)?.name ?: 0

    private fun reportGlErrors(where: String) {
        // GL can hold several error flags at once, so it is polled until empty; each error goes to
        // the handler instead of being thrown.
        var error = GL11C.glGetError()
        while (error != GL11C.GL_NO_ERROR) {
            Ultralight.uncaughtExceptionHandler(
                OpenGlException("OpenGL error 0x${error.toString(16)} in $where"),
            )
            error = GL11C.glGetError()
        }
    }

    private var closed = false

    override fun close() {
        // Repeat calls do nothing, so GL names are never deleted twice.
        if (closed) return
        closed = true
        // Pending commands are dropped, not executed.
        queue.clear()

        var id = 1
        while (id < renderBuffers.size) {
            renderBuffers.get(id)?.let { entry ->
                deleteFramebuffers(
                    entry.framebuffer,
                    entry.multisampledFramebuffer,
                    entry.multisampledRenderbuffer,
                )
            }
            id++
        }
        renderBuffers.clear()

        id = 1
        while (id < geometries.size) {
            geometries.get(id)?.let { entry ->
                GL30C.glDeleteVertexArrays(entry.vertexArray)
                GL15C.glDeleteBuffers(entry.vertexBuffer)
                GL15C.glDeleteBuffers(entry.indexBuffer)
            }
            id++
        }
        geometries.clear()

        id = 1
        while (id < textures.size) {
            textures.get(id)?.let { entry -> GL11C.glDeleteTextures(entry.name) }
            id++
        }
        textures.clear()

        // Programs and unclaimed builds are released after the objects that may reference them.
        programs.forEach { it?.let(GlShaderProgram::delete) }
        programs.fill(null)
        // Discard builds that were never claimed.
        programBuilds.forEach { it?.discard() }
        programBuilds.fill(null)
        presenter?.delete()
        presenter = null
        // Frees matrixScratch, so the driver must not draw after close.
        scratchArena.close()
    }

    private companion object {
        /**
         * A sentinel meaning "not yet computed"; the real count, once known, can itself be 0,
         * meaning multisampling is off.
         */
        const val UNSET_SAMPLES = -1

        /** Passed to `glMaxShaderCompilerThreadsKHR`/`ARB`. */
        const val MAX_COMPILER_THREADS = -1

        /**
         * Input names for the quad program, passed in this order to GlShaders.start.
         */
        val QUAD_ATTRIBUTES =
            listOf(
                "in_Position",
                "in_Color",
                "in_TexCoord",
                "in_ObjCoord",
                "in_Data0",
                "in_Data1",
                "in_Data2",
                "in_Data3",
                "in_Data4",
                "in_Data5",
                "in_Data6",
            )

        /**
         * Input names for the path program, which takes only three inputs.
         */
        val PATH_ATTRIBUTES = listOf("in_Position", "in_Color", "in_TexCoord")
    }
}
