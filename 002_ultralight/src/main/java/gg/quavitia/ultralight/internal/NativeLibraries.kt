/*
 * Loads four native libraries once, in a fixed order, and merges them into one symbol lookup that
 * is cached and reused by every later call. The lookup function returns the cached result or calls
 * load. Load holds a lock, picks a directory, tries each library, records failures and throws
 * UltralightLoadException if too few load. The result and its source directory go into volatile
 * fields, so callers that never take the lock still see them after the first load.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.UltralightLoadException
import java.io.FileNotFoundException
import java.lang.foreign.Arena
import java.lang.foreign.SymbolLookup
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Loads the Ultralight native libraries in order into a single [SymbolLookup] that the
 * bindings use to resolve every `UL*`/`ul*` symbol.
 *
 * ### Resolution order
 * 1. An explicit directory passed to [load].
 * 2. The `ultralight.library.path` system property.
 * 3. The `ULTRALIGHT_LIBRARY_PATH` environment variable.
 * 4. The bundled SDK directory ([BundledSdk.directory]).
 * 5. The system library search path.
 */
internal object NativeLibraries {

    /**
     * Library names in load order: `UltralightCore`, `WebCore`, `Ultralight`, `AppCore`.
     */
    private val libraryNames = listOf("UltralightCore", "WebCore", "Ultralight", "AppCore")

    /**
     * Libraries that may be missing without failing the whole load. If present they are loaded;
     * otherwise they are skipped.
     */
    private val optionalLibraries = setOf("AppCore")

    /** Guards the one-time load. */
    private val lock: Any = Any()

    /** The combined lookup once everything is loaded; `null` until [load] runs. */
    @Volatile
    private var loaded: SymbolLookup? = null

    /** The directory the native libraries were loaded from (for diagnostics). */
    @Volatile
    var loadedFrom: String? = null
        private set

    /** @return `true` once the native libraries have been loaded. */
    val isLoaded: Boolean
        get() = loaded != null

    /** @return the combined symbol lookup used by every `ul*` binding. Loads the libraries on first use. */
    fun lookup(): SymbolLookup = loaded ?: load(null)

    /**
     * Loads the native libraries and returns the combined symbol lookup.
     *
     * @param directory the directory containing the `Ultralight` binary and its dependencies; if
     *   `null` the resolution order documented on the object is used.
     * @return the combined symbol lookup.
     */
    fun load(directory: Path?): SymbolLookup {
        synchronized(lock) {
            // Once loaded, later calls return the first result and ignore their directory
            // argument, even if it differs.
            loaded?.let { return it }

            // A null location means each library is looked up by its bare file name through the
            // system search path.
            val location = directory ?: defaultDirectory()
            val lookups = mutableListOf<SymbolLookup>()
            val tried = mutableListOf<String>()
            val failures = mutableListOf<String>()

            for (name in libraryNames) {
                // mapLibraryName adds the platform prefix and suffix, for example libWebCore.so on
                // Linux or WebCore.dll on Windows.
                val fileName = System.mapLibraryName(name)
                val lib = try {
                    if (location != null) {
                        val path = location.resolve(fileName).toAbsolutePath()
                        tried += path.toString()
                        // Report a missing file clearly instead of relying on the loader's error.
                        if (!Files.isRegularFile(path)) throw FileNotFoundException("$path does not exist")
                        // The global arena keeps each library mapped for the life of the process,
                        // so resolved symbols stay valid.
                        SymbolLookup.libraryLookup(path, Arena.global())
                    } else {
                        tried += "$fileName (system library search path)"
                        SymbolLookup.libraryLookup(fileName, Arena.global())
                    }
                } catch (failure: Exception) {
                    // A missing optional library is tolerated; a missing required dependency fails the load.
                    if (name !in optionalLibraries) {
                        // Only required libraries add a failure message, but an optional library's
                        // path still appears in the tried list.
                        failures += "${failure::class.simpleName}: ${failure.message}"
                    }
                    null
                }
                lib?.let { lookups += it }
            }

            // Any required library that failed to load fails the load, whatever the optional one did.
            if (failures.isNotEmpty()) {
                // The message lists every path tried, then each failure indented by two spaces,
                // then the ways to supply a directory.
                throw UltralightLoadException("Could not load the Ultralight native libraries.\n" +
                    "Tried: ${tried.joinToString()}\n" +
                    failures.joinToString("\n") { "  $it" }.let { if (it.isEmpty()) "" else "$it\n" } +
                    "Call Ultralight.load(<directory containing ${System.mapLibraryName("Ultralight")}>), " +
                    "set the 'ultralight.library.path' system property or the ULTRALIGHT_LIBRARY_PATH " +
                    "environment variable, or put the SDK's binaries on the system library path.")
            }

            // Searches the libraries in load order and returns the first match, so an earlier
            // library shadows a later one that exports the same symbol.
            val combined = SymbolLookup { symbol ->
                lookups.firstNotNullOfOrNull { it.find(symbol).orElse(null) }.let { java.util.Optional.ofNullable(it) }
            }
            // Written before loaded, so a thread that sees loaded as non-null also sees this
            // value.
            loadedFrom = location?.toString() ?: "<system library path>"
            loaded = combined
            return combined
        }
    }

    /** @return the configured native library directory, or the bundled SDK directory (`null` for the system path). */
    private fun defaultDirectory(): Path? {
        // The system property wins over the environment variable, which is read only when the
        // property is unset.
        val configured = System.getProperty("ultralight.library.path")
            ?: System.getenv("ULTRALIGHT_LIBRARY_PATH")
        // A missing or blank value falls back to the bundled directory, which may be null and then
        // selects the system path.
        if (!configured.isNullOrBlank()) return Paths.get(configured)
        return BundledSdk.directory
    }
}
