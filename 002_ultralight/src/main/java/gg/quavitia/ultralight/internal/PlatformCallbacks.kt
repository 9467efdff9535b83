/*
 * Connects host-supplied logger, file system, font loader and clipboard objects to the native
 * engine by building tables of upcall stubs that point at this object's static callback methods.
 * Each install method stores the implementation in a volatile field first, then builds a table in
 * a short-lived confined arena and passes it to the matching native setter. When the engine later
 * calls a slot, the callback converts the native string arguments to Kotlin, asks the stored
 * implementation, and turns the answer back into a native value. If no implementation is stored,
 * or it throws, a fixed fallback value is returned.
 */
package gg.quavitia.ultralight.internal

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.internal.raw.UlPlatform
import gg.quavitia.ultralight.internal.raw.UlString
import gg.quavitia.ultralight.platform.Clipboard
import gg.quavitia.ultralight.platform.FileSystem
import gg.quavitia.ultralight.platform.FontLoader
import gg.quavitia.ultralight.platform.LogLevel
import gg.quavitia.ultralight.platform.Logger

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandles

import kotlin.jvm.JvmStatic

/**
 * The native → Kotlin direction for the `ULPlatform` callback bundle.
 *
 * The engine holds tables of function pointers that it calls back into for host
 * services — logging, file access, fonts and the clipboard. This object installs
 * those tables and holds the typed upcall targets their pointers resolve to.
 *
 * Each table is filled in a confined `Arena` that is closed once the matching
 * `ulPlatformSetXxx` call has returned.
 *
 * **Exception contract.** Nothing escapes into the native engine: every callback's
 * body is guarded, and any throwable is passed to [Ultralight.reportUncaught] while
 * the callback hands back a default value instead.
 */
@Suppress("TooManyFunctions") // one @JvmStatic per ULPlatform callback slot — the fixed ABI surface
internal object PlatformCallbacks {
    /**
     * Engine callbacks may run on a thread other than the installer's, so the field is volatile to
     * make a newly installed logger visible to them.
     */
    @Volatile
    private var logger: Logger? = null

    @Volatile
    private var fileSystem: FileSystem? = null

    @Volatile
    private var fontLoader: FontLoader? = null

    @Volatile
    private var clipboard: Clipboard? = null

    /**
     * The lookup is created inside this object, so it has access to the callback methods named in
     * stub().
     */
    private val lookup: MethodHandles.Lookup = MethodHandles.lookup()

    /** Upcall stub for the `@JvmStatic` callback [name] with the given [descriptor]. */
    private fun stub(name: String, descriptor: FunctionDescriptor): MemorySegment =
        Upcalls.stub(lookup, PlatformCallbacks::class.java, name, descriptor)

    /** Installs the logger as the engine's process-wide `ULPlatform.logger`. */
    fun installLogger(logger: Logger) {
        // Runs before any stub is made or any native setter is called.
        Ultralight.ensureLoaded()
        // The implementation is stored before the table is handed over, so a callback that fires
        // as soon as the setter runs already finds it.
        this.logger = logger
        Arena.ofConfined().use { arena ->
            val table = arena.allocate(Layouts.LOGGER)
            // Each descriptor must agree with the named method's Kotlin signature: JAVA_INT for
            // Int, JAVA_BOOLEAN for Boolean, ADDRESS for MemorySegment, and ofVoid for Unit.
            table.setPointers(
                stub("logMessage", FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)),
            )
            // The arena, and the table allocated in it, is closed as soon as this call returns.
            UlPlatform.ulPlatformSetLogger(table)
        }
    }

    /** Installs the file system as the engine's process-wide `ULPlatform.filesystem`. */
    fun installFileSystem(fileSystem: FileSystem) {
        Ultralight.ensureLoaded()
        // Replaces any earlier file system; a later install overwrites this field and the engine's
        // table.
        this.fileSystem = fileSystem
        Arena.ofConfined().use { arena ->
            val table = arena.allocate(Layouts.FILE_SYSTEM)
            table.setPointers(
                stub("fileExists", FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS)),
                stub("getFileMimeType", FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
                stub("getFileCharset", FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
                stub("openFile", FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
            )
            UlPlatform.ulPlatformSetFileSystem(table)
        }
    }

    /** Installs the font loader as the engine's process-wide `ULPlatform.fontLoader`. */
    fun installFontLoader(fontLoader: FontLoader) {
        Ultralight.ensureLoaded()
        this.fontLoader = fontLoader
        // The two font slots with arguments share one shape: a string, an Int weight and a Boolean
        // italic flag, returning an address.
        Arena.ofConfined().use { arena ->
            val table = arena.allocate(Layouts.FONT_LOADER)
            table.setPointers(
                stub("getFallbackFont", FunctionDescriptor.of(ValueLayout.ADDRESS)),
                stub(
                    "getFallbackFontForCharacters",
                    FunctionDescriptor.of(
                        ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_BOOLEAN,
                    ),
                ),
                stub(
                    "loadFont",
                    FunctionDescriptor.of(
                        ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_BOOLEAN,
                    ),
                ),
            )
            UlPlatform.ulPlatformSetFontLoader(table)
        }
    }

    /** Installs the clipboard as the engine's process-wide `ULPlatform.clipboard`. */
    fun installClipboard(clipboard: Clipboard) {
        Ultralight.ensureLoaded()
        this.clipboard = clipboard
        Arena.ofConfined().use { arena ->
            val table = arena.allocate(Layouts.CLIPBOARD)
            table.setPointers(
                stub("clipboardClear", FunctionDescriptor.ofVoid()),
                stub("clipboardReadPlainText", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)),
                stub("clipboardWritePlainText", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)),
            )
            UlPlatform.ulPlatformSetClipboard(table)
        }
    }

    // region Logger callbacks

    @JvmStatic
    fun logMessage(
        level: Int,
        message: MemorySegment,
    ) {
        // With no logger installed, the safe call skips the whole call, so the message is never
        // converted.
        try {
            // A level value that LogLevel does not recognise is still logged, as INFO, rather than
            // dropped.
            val known = LogLevel.fromValueOrNull(level) ?: LogLevel.INFO
            logger?.logMessage(known, message.ulStringToKotlin())
        } catch (t: Throwable) {
            // The throwable is reported and the callback returns normally, so the engine never
            // sees an exception.
            Ultralight.reportUncaught(t)
        }
    }

    // endregion

    // region FileSystem callbacks

    @JvmStatic
    fun fileExists(path: MemorySegment): Boolean =
        try {
            // With no file system installed, every path is reported as missing.
            fileSystem?.fileExists(path.ulStringToKotlin()) ?: false
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            false
        }

    /**
     * Each call returns a new UL string built from the answer, or from "application/unknown" when
     * there is no file system or it returns null or throws.
     */
    @JvmStatic
    fun getFileMimeType(path: MemorySegment): MemorySegment =
        try {
            newUlString(fileSystem?.getFileMimeType(path.ulStringToKotlin()) ?: "application/unknown")
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            newUlString("application/unknown")
        }

    /**
     * Same pattern as getFileMimeType, with "utf-8" as the fallback charset.
     */
    @JvmStatic
    fun getFileCharset(path: MemorySegment): MemorySegment =
        try {
            newUlString(fileSystem?.getFileCharset(path.ulStringToKotlin()) ?: "utf-8")
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            newUlString("utf-8")
        }

    /**
     * If there is no file system or it returns null for the path, NULL is returned; NULL is also
     * the result when it throws.
     */
    @JvmStatic
    fun openFile(path: MemorySegment): MemorySegment =
        try {
            fileSystem?.openFile(path.ulStringToKotlin())?.release() ?: MemorySegment.NULL
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            MemorySegment.NULL
        }

    // endregion

    // region FontLoader callbacks

    @JvmStatic
    fun getFallbackFont(): MemorySegment =
        try {
            // "Arial" is used when no font loader is installed, when it returns null, and when it
            // throws.
            newUlString(fontLoader?.getFallbackFont() ?: "Arial")
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
            newUlString("Arial")
        }

    /**
     * Example: for weight 700 and italic true, the decoded characters go to the loader with those
     * values, and its answer or "Arial" becomes a new UL string.
     */
    @JvmStatic
    fun getFallbackFontForCharacters(
        characters: MemorySegment,
        weight: Int,
        italic: Boolean,
    ): MemorySegment = try {
        newUlString(fontLoader?.getFallbackFontForCharacters(characters.ulStringToKotlin(), weight, italic) ?: "Arial")
    } catch (t: Throwable) {
        Ultralight.reportUncaught(t)
        newUlString("Arial")
    }

    /**
     * Returns NULL when there is no loader, when load returns null, or when it throws; otherwise
     * it returns the result of release().
     */
    @JvmStatic
    fun loadFont(
        family: MemorySegment,
        weight: Int,
        italic: Boolean,
    ): MemorySegment = try {
        fontLoader?.load(family.ulStringToKotlin(), weight, italic)?.release() ?: MemorySegment.NULL
    } catch (t: Throwable) {
        Ultralight.reportUncaught(t)
        MemorySegment.NULL
    }

    // endregion

    // region Clipboard callbacks

    @JvmStatic
    fun clipboardClear() {
        // With no clipboard installed, clearing does nothing.
        try {
            clipboard?.clear()
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    /**
     * The engine passes an existing string in result, and the text is assigned into it rather than
     * returned.
     */
    @JvmStatic
    fun clipboardReadPlainText(result: MemorySegment) {
        try {
            // If readPlainText returns null or there is no clipboard, result is left unchanged.
            // Otherwise the text is copied as a NUL-terminated UTF-8 C string into a confined
            // arena, which is freed once the assign call returns.
            clipboard?.readPlainText()?.let { text ->
                Arena.ofConfined().use { arena -> UlString.ulStringAssignCString(result, arena.allocateFrom(text)) }
            }
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    @JvmStatic
    fun clipboardWritePlainText(text: MemorySegment) {
        try {
            // The native string is converted to Kotlin before the clipboard is called, and only if
            // a clipboard is installed.
            clipboard?.writePlainText(text.ulStringToKotlin())
        } catch (t: Throwable) {
            Ultralight.reportUncaught(t)
        }
    }

    // endregion
}
