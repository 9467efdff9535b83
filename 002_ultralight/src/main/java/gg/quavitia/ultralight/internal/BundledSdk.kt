/*
 * Extracts this platform's bundled SDK files from the classpath into a cache directory keyed by
 * their content, and exposes that directory lazily, so unpacking runs once per process on first
 * access. platformId maps os.name and os.arch to an id, unpack reads the manifest for that id and
 * fingerprints it, and each listed file is copied only when the cached copy is missing or its size
 * differs.
 */
package gg.quavitia.ultralight.internal

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale

/**
 * Unpacks the SDK the natives jar bundles into a writable location a shared library can be
 * loaded from.
 *
 * The jar ships the SDK's runtime files as data under `<PREFIX><platform-id>/` together with an
 * `index.txt` manifest naming them. The cache directory is keyed by a fingerprint of the manifest
 * and the sizes of its entries.
 */
internal object BundledSdk {
    /** The extracted SDK directory, or `null` when none is bundled for this platform. */
    val directory: Path? by lazy { unpack() }

    /** The platform id for this OS and architecture, or `null` when either is unrecognised. */
    @Suppress("CyclomaticComplexMethod") // a table of OS and architecture spellings, one branch each
    fun platformId(): String? {
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        val arch = System.getProperty("os.arch").lowercase(Locale.ROOT)
        val family =
            when {
                os.contains("win") -> "windows"
                os.contains("mac") || os.contains("darwin") -> "macos"
                os.contains("linux") -> "linux"
                else -> return null
            }
        val cpu =
            when (arch) {
                "aarch64",
                "arm64",
                -> "arm64"

                "x86_64",
                "x64",
                "amd64",
                -> "x64"

                else -> return null
            }
        // For example, os.name "Linux" with os.arch "amd64" gives "linux-x64".
        return "$family-$cpu"
    }

    @Suppress("ReturnCount") // one exit per precondition to unpacking
    private fun unpack(): Path? {
        val id = platformId() ?: return null
        val prefix = "$PREFIX$id/"
        // Classes loaded by the bootstrap loader have a null class loader; that case is treated as
        // no bundled SDK.
        val loader = BundledSdk::class.java.classLoader ?: return null
        val index =
            loader.getResourceAsStream("${prefix}index.txt")?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: return null
        // Blank lines and surrounding whitespace are dropped; each remaining line is a path
        // relative to the prefix.
        val names = index.lines().map { line -> line.trim() }.filter { line -> line.isNotEmpty() }

        // Key the directory by the manifest and every entry's size, so differing content keys apart.
        val fingerprint = MessageDigest.getInstance("SHA-256")
        fingerprint.update(index.toByteArray(Charsets.UTF_8))
        val sizes = names.map { name ->
            val resource =
                loader.getResource("$prefix$name")
                    ?: error("The natives jar lists '$name' but does not contain it")
            // Each size is hashed as decimal text after the manifest bytes, so the same manifest
            // with the same sizes in the same order always yields the same key.
            val size = resource.openConnection().contentLengthLong
            fingerprint.update(size.toString().toByteArray(Charsets.UTF_8))
            size
        }
        // The 32-byte digest becomes 64 hex characters, of which the first 16 name the directory.
        val key = fingerprint.digest().joinToString("") { byte ->
            "%02x".format(byte)
        }.take(CACHE_KEY_LENGTH)
        val target = cacheRoot().resolve(key)

        names.forEachIndexed { i, name ->
            val destination = target.resolve(name)
            // An existing file of the expected size counts as already unpacked; its content is not
            // rechecked.
            if (Files.isRegularFile(destination) && Files.size(destination) == sizes[i]) {
                return@forEachIndexed
            }
            Files.createDirectories(destination.parent)
            // Write beside the destination and move into place, so a concurrent reader never
            // observes a half-written file at the real name.
            val staging = Files.createTempFile(destination.parent, ".unpack", ".tmp")
            try {
                loader.getResourceAsStream("$prefix$name")!!.use { input ->
                    Files.copy(input, staging, StandardCopyOption.REPLACE_EXISTING)
                }
                try {
                    Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: IOException) {
                    // If the move fails but a file now exists at the destination, a concurrent
                    // unpack may have placed it, so that file is kept rather than failing.
                    if (!Files.isRegularFile(destination)) throw e
                }
            } finally {
                // Runs whether the copy succeeded or not; after a successful move the staging file
                // no longer exists.
                Files.deleteIfExists(staging)
            }
        }
        return target
    }

    private fun cacheRoot(): Path {
        // A non-blank ultralight.cache.path system property overrides the default location under
        // the user's home directory.
        System.getProperty("ultralight.cache.path")?.takeIf { it.isNotBlank() }?.let { return Paths.get(it) }
        return Paths.get(System.getProperty("user.home"), ".ultralight-kt", "natives")
    }

    private const val PREFIX = "gg/quavitia/ultralight/natives/"
    private const val CACHE_KEY_LENGTH = 16
}
