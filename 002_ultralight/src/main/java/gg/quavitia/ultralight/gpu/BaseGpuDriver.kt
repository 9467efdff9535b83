/*
 * Supplies GpuDriver defaults: the synchronization hooks do nothing, and each id kind has its own
 * AtomicInteger, so ids start at 1 and stay unique per kind across threads.
 */
package gg.quavitia.ultralight.gpu

import java.util.concurrent.atomic.AtomicInteger

abstract class BaseGpuDriver : GpuDriver {
    private val textureIds = AtomicInteger()
    private val renderBufferIds = AtomicInteger()
    private val geometryIds = AtomicInteger()

    override fun beginSynchronize() = Unit

    override fun endSynchronize() = Unit

    override fun nextTextureId(): Int = textureIds.incrementAndGet()

    override fun nextRenderBufferId(): Int = renderBufferIds.incrementAndGet()

    override fun nextGeometryId(): Int = geometryIds.incrementAndGet()
}
