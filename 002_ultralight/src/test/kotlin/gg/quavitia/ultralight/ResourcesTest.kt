/*
 * Checks ownership rules for native-backed resources: buffers that copy or wrap bytes, font files
 * made from a path or a buffer, and image sources registered under an id with ImageSourceProvider.
 * Each resource is closed explicitly, and closed image sources are then expected to be rejected.
 */
package gg.quavitia.ultralight

import java.lang.foreign.Arena
import java.lang.foreign.ValueLayout.JAVA_BYTE
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ResourcesTest {
    @Test
    fun `a copied buffer owns its bytes and a wrapped one calls its destroy callback once`() {
        val bytes = byteArrayOf(1, 2, 3)
        Buffer.copyOf(bytes).use { copy ->
            assertTrue(copy.ownsData)
            assertContentEquals(bytes, copy.toByteArray())
        }
        Arena.ofConfined().use { arena ->
            var destroyed = 0
            val data = arena.allocateFrom(JAVA_BYTE, *bytes)
            // The wrapped buffer shares the arena's memory rather than copying it, so the write
            // below shows through wrapped.data.
            val wrapped = Buffer.wrap(data) { destroyed++ }
            assertFalse(wrapped.ownsData)
            data.set(JAVA_BYTE, 0, 9)
            assertEquals(9, wrapped.data.get(JAVA_BYTE, 0))
            // Closed inside the arena block, before the memory it wraps is freed; the second close
            // must not run the destroy callback again.
            wrapped.close()
            wrapped.close()
            assertEquals(1, destroyed)
        }
    }

    @Test
    fun `font files come from a path or from a buffer the caller keeps`() {
        FontFile.fromFilePath("/fonts/a.ttf").close()
        Buffer.copyOf(byteArrayOf(0, 1, 0, 0)).use { buffer ->
            FontFile.fromBuffer(buffer).close()
            assertEquals(4, buffer.size)
        }
    }

    @Test
    fun `image sources from a bitmap or a texture are invalidated, provided by id and removed`() {
        Bitmap.create(2, 2, BitmapFormat.BGRA8_UNORM_SRGB).use { bitmap ->
            val fromBitmap = ImageSource.fromBitmap(bitmap)
            val fromTexture = ImageSource.fromTexture(2, 2, 5, Rect(0f, 0f, 1f, 1f), bitmap)
            ImageSourceProvider.add("bitmap", fromBitmap)
            ImageSourceProvider.add("texture", fromTexture)
            fromBitmap.invalidate()
            fromBitmap.close()
            ImageSourceProvider.remove("bitmap")
            ImageSourceProvider.remove("texture")
            fromTexture.close()
            // A closed image source can be neither registered again nor invalidated.
            assertFailsWith<IllegalStateException> { ImageSourceProvider.add("again", fromBitmap) }
            assertFailsWith<IllegalStateException> { fromTexture.invalidate() }
        }
    }
}
