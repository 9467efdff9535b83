/*
 * Checks how the native libraries are found and loaded: in this JVM through the library path
 * property and background warm-up, and in child JVMs started by probe, where the property, the
 * environment variable or a natives jar on the classpath supplies them. LoadProbe runs in the
 * child and reports the result on its first output lines, which the tests parse. One test also
 * checks that an exception thrown by a view listener goes to Ultralight.uncaughtExceptionHandler.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.internal.BundledSdk
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class LoadingTest {
    /**
     * Paths.get throws when the property is unset, so every test here needs it.
     */
    private val sdk: Path = Paths.get(System.getProperty("ultralight.library.path"))

    @Test
    fun `load without a directory takes the library path property and reports the versions`() {
        // get rethrows a load failure wrapped in ExecutionException and gives up after 30 seconds.
        Ultralight.warmUpInBackground().get(30, TimeUnit.SECONDS)
        assertTrue(Ultralight.isLoaded)
        assertEquals(Ultralight.boundVersion, Ultralight.version)
        assertEquals("1.4.0", Ultralight.versionString)
        assertTrue(Regex("""\d+\.\d+\.\d+""").matches(Ultralight.webKitVersion), Ultralight.webKitVersion)
    }

    @Test
    fun `an exception thrown in a listener reaches the uncaught exception handler`() {
        val caught = mutableListOf<Throwable>()
        val failure = IllegalStateException("listener failed")
        Ultralight.uncaughtExceptionHandler = { caught += it }
        Renderer.create().use { renderer ->
            renderer.createView(10, 10).use { view ->
                view.onDomReady = { throw failure }
                view.load(renderer, "<p>")
            }
        }
        // single() fails on zero or several entries, so the handler must receive exactly this one
        // exception.
        assertSame(failure, caught.single())
    }

    @Test
    fun `the property wins over the environment variable, which is used when the property is unset`() {
        val wrong = Files.createTempDirectory("wrong-sdk")
        val byProperty = probe(env = wrong, property = sdk)
        assertEquals("loaded 1.4.0", byProperty.lines().first(), byProperty)
        val byEnv = probe(env = sdk, property = null)
        assertEquals("loaded 1.4.0", byEnv.lines().first(), byEnv)
        // With both set and the property wrong, the error names a path in the wrong directory, so
        // the property is used even though the environment would have worked.
        val propertyFirst = probe(env = sdk, property = wrong)
        assertTrue(wrong.resolve(System.mapLibraryName("Ultralight")).toString() in propertyFirst, propertyFirst)
    }

    @Test
    fun `a natives jar on the classpath is unpacked and loaded when nothing else is configured`() {
        val work = Files.createTempDirectory("natives")
        val names = sdk.listDirectoryEntries("*.so").map { it.name }
        val jar = work.resolve("natives.jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            val prefix = "gg/quavitia/ultralight/natives/${BundledSdk.platformId()}/"
            zip.putNextEntry(ZipEntry("${prefix}index.txt"))
            zip.write(names.joinToString("\n").toByteArray())
            for (name in names) {
                zip.putNextEntry(ZipEntry(prefix + name))
                zip.write(sdk.resolve(name).readBytes())
            }
        }
        val cache = work.resolve("cache")
        // With neither property nor environment set, the jar is the only source; the cache
        // property decides where it unpacks.
        val output = probe(env = null, property = null, extraClasspath = jar, cache = cache)
        assertEquals("loaded 1.4.0", output.lines().first(), output)
        val unpacked = Paths.get(output.lines()[1])
        // The second output line is bundledSdkDirectory, which must be a direct child of the cache
        // holding exactly the packed files.
        assertEquals(cache, unpacked.parent)
        assertEquals(names.toSet(), unpacked.listDirectoryEntries().map { it.name }.toSet())
    }

    /** Runs [LoadProbe] in a new JVM with the given library path settings; returns its output. */
    private fun probe(env: Path?, property: Path?, extraClasspath: Path? = null, cache: Path? = null): String {
        // The Unit class puts the Kotlin standard library on the child's classpath alongside the
        // library and probe classes.
        val classpath = listOfNotNull(
            Ultralight::class.java, LoadProbe::class.java, Unit::class.java,
        ).map { Paths.get(it.protectionDomain.codeSource.location.toURI()) } + listOfNotNull(extraClasspath)
        val command = listOfNotNull(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--enable-native-access=ALL-UNNAMED",
            property?.let { "-Dultralight.library.path=$it" },
            cache?.let { "-Dultralight.cache.path=$it" },
            "-cp", classpath.joinToString(java.io.File.pathSeparator),
            LoadProbe::class.java.name,
        )
        val process = ProcessBuilder(command).redirectErrorStream(true).apply {
            // Clearing the inherited variable means only the env argument can set it.
            environment().remove("ULTRALIGHT_LIBRARY_PATH")
            env?.let { environment()["ULTRALIGHT_LIBRARY_PATH"] = it.toString() }
        }.start()
        // Reading the whole output before waitFor keeps the child from blocking on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return output
    }
}

/** Loads the libraries the way a program without arguments does and prints what happened. */
object LoadProbe {
    /**
     * JvmStatic gives the object a static main that the java launcher can start.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            Ultralight.load()
            println("loaded ${Ultralight.versionString}")
            println(Ultralight.bundledSdkDirectory())
        } catch (e: UltralightLoadException) {
            println(e.message)
        }
    }
}
