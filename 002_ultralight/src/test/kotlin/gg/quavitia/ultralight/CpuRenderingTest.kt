/*
 * Checks CPU rendering end to end: a renderer paints a non-accelerated view into a surface whose
 * size, pixels and dirty bounds are read back, and standalone bitmaps are created, copied, erased,
 * channel-swapped and written as PNG.
 */
package gg.quavitia.ultralight

import java.lang.foreign.Arena
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CpuRenderingTest {
    @Test
    fun `a CPU view paints its surface, which keeps dirty bounds and resizes with the view`() {
        Renderer.create().use { renderer ->
            renderer.createView(30, 20).use { view ->
                renderer.render()
                val surface = view.getSurface()!!
                assertEquals(listOf(30, 20), listOf(surface.width, surface.height))
                // Each BGRA pixel is 4 bytes, so a row needs at least 120 bytes at width 30;
                // rowBytes may be padded, and the total size is rowBytes times 20 rows.
                assertTrue(surface.rowBytes >= 30 * 4 && surface.size == surface.rowBytes * 20L)
                // Offset rowBytes*19 + 29*4 is the bottom-right pixel; -1 means all four of its
                // bytes are 0xFF.
                assertEquals(-1, surface.withPixels { it.get(JAVA_INT, surface.rowBytes * 19L + 29 * 4) })
                assertEquals(IntRect(0, 0, 30, 20), surface.dirtyBounds)
                surface.clearDirtyBounds()
                assertEquals(IntRect.EMPTY, surface.dirtyBounds)
                surface.dirtyBounds = IntRect(1, 2, 3, 4)
                assertEquals(IntRect(1, 2, 3, 4), surface.dirtyBounds)
                val bitmap = BitmapSurface(surface).bitmap
                assertEquals(BitmapFormat.BGRA8_UNORM_SRGB, bitmap.format)
                assertEquals(listOf(30, 20, 4), listOf(bitmap.width, bitmap.height, bitmap.bytesPerPixel))
                // The surface object taken before the resize reports the new 12 by 8 size.
                view.resize(12, 8)
                assertEquals(listOf(12, 8), listOf(surface.width, surface.height))
            }
        }
    }

    @Test
    fun `bitmaps are made empty, sized, from pixels with or without a copy, and as copies`() {
        assertTrue(Bitmap.createEmpty().use { it.isEmpty })
        Bitmap.create(3, 2, BitmapFormat.A8_UNORM).use { a8 ->
            assertEquals(listOf(1, 3, 6), listOf(a8.bytesPerPixel, a8.rowBytes, a8.size.toInt()))
            assertTrue(a8.ownsPixels && !a8.isEmpty)
        }
        Arena.ofConfined().use { arena ->
            val pixels = arena.allocate(16).fill(7)
            // 16 bytes is rowBytes 8 times height 2, so each row carries 6 bytes of padding past
            // its 2 pixels.
            val shared = Bitmap.fromPixels(2, 2, BitmapFormat.A8_UNORM, 8, pixels, shouldCopy = false)
            val copied = Bitmap.fromPixels(2, 2, BitmapFormat.A8_UNORM, 8, pixels, shouldCopy = true)
            // Changing the source byte after creation shows which bitmap still reads that memory.
            pixels.set(JAVA_BYTE, 0, 9)
            assertFalse(shared.ownsPixels)
            assertEquals(9, shared.withPixels { it.get(JAVA_BYTE, 0) })
            assertEquals(7, copied.rawPixels().get(JAVA_BYTE, 0))
            val copy = Bitmap.copyOf(shared)
            pixels.set(JAVA_BYTE, 0, 1)
            assertEquals(9, copy.rawPixels().get(JAVA_BYTE, 0))
            copy.erase()
            assertContentEquals(ByteArray(16), copy.rawPixels().toArray(JAVA_BYTE))
            // These three are not in use blocks, so they are closed here, before the arena frees
            // the memory that shared reads.
            listOf(shared, copied, copy).forEach(Bitmap::close)
        }
    }

    @Test
    fun `swapping red and blue and writing a PNG give a readable image`() {
        Bitmap.create(2, 1, BitmapFormat.BGRA8_UNORM_SRGB).use { bitmap ->
            bitmap.withPixels { it.set(JAVA_INT, 0, 0xFF0000FF.toInt()) } // B=FF G=00 R=00 A=FF: blue
            bitmap.swapRedBlueChannels()
            val file = Files.createTempFile("bitmap", ".png")
            assertTrue(bitmap.writePng(file.toString()))
            val image = ImageIO.read(file.toFile())
            assertEquals(listOf(2, 1), listOf(image.width, image.height))
            // getRGB returns ARGB, so this is opaque red after the swap; the untouched pixel reads
            // 0, showing the PNG kept its zero alpha.
            assertEquals(0xFFFF0000.toInt(), image.getRGB(0, 0)) // now red
            assertEquals(0, image.getRGB(1, 0))
        }
    }
}
