package gg.quavitia.ultralight

import java.lang.foreign.Arena
import java.lang.foreign.SymbolLookup
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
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
        // The warm-up reports the same failure through its future, and a later load can still succeed.
        val warmUp = assertFailsWith<ExecutionException> { Ultralight.warmUpInBackground(dir).get(30, TimeUnit.SECONDS) }
        assertIs<UltralightLoadException>(warmUp.cause)
        // A directory that lacks a required library fails the same way, even when the optional one loads:
        // here the dynamic linker already holds libUltralight.so, as it would from the system path.
        val sdk = Paths.get(System.getProperty("ultralight.library.path"))
        SymbolLookup.libraryLookup(sdk.resolve(System.mapLibraryName("Ultralight")), Arena.global())
        val partial = Files.createTempDirectory("partial-sdk")
        for (name in listOf("UltralightCore", "WebCore", "AppCore")) {
            Files.copy(sdk.resolve(System.mapLibraryName(name)), partial.resolve(System.mapLibraryName(name)))
        }
        val missing = assertFailsWith<UltralightLoadException> { Ultralight.load(partial) }
        assertTrue(partial.resolve(System.mapLibraryName("Ultralight")).toString() in missing.message!!, missing.message)
        assertFalse(Ultralight.isLoaded)
        Ultralight.load(sdk)
        assertTrue(Ultralight.isLoaded)
        assertEquals(Ultralight.boundVersion, Ultralight.version)
    }
}
