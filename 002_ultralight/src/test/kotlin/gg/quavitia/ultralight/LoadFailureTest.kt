package gg.quavitia.ultralight

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LoadFailureTest {
    @Test
    fun `a directory without the libraries fails naming every path tried`() {
        val dir = Files.createTempDirectory("no-sdk")
        val error = assertFailsWith<UltralightLoadException> { Ultralight.load(dir) }
        for (name in listOf("UltralightCore", "WebCore", "Ultralight", "AppCore")) {
            assertTrue(dir.resolve(System.mapLibraryName(name)).toString() in error.message!!, error.message)
        }
        assertFalse(Ultralight.isLoaded)
    }
}
