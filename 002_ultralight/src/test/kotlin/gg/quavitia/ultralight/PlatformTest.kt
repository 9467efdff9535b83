/*
 * Checks that input events fired at a view or renderer, and the hooks installed on Platform, reach
 * the native side. Results are read back from the lines the native side logs through a LogLines
 * logger, or from the calls it makes into test implementations. Each hook test installs its own
 * file system, font loader or clipboard object and records each call made to it. It then compares
 * that record with the expected order of calls. The renderer and its 20 by 20 view are built with
 * the test class and closed after each test.
 */
package gg.quavitia.ultralight

import gg.quavitia.ultralight.input.GamepadAxisEvent
import gg.quavitia.ultralight.input.GamepadButtonEvent
import gg.quavitia.ultralight.input.GamepadEvent
import gg.quavitia.ultralight.input.GamepadEventType
import gg.quavitia.ultralight.input.KeyEvent
import gg.quavitia.ultralight.input.KeyEventType
import gg.quavitia.ultralight.input.KeyModifier
import gg.quavitia.ultralight.input.MouseButton
import gg.quavitia.ultralight.input.MouseEvent
import gg.quavitia.ultralight.input.MouseEventType
import gg.quavitia.ultralight.input.ScrollEvent
import gg.quavitia.ultralight.input.ScrollEventType
import gg.quavitia.ultralight.input.WindowsKeyEvent
import gg.quavitia.ultralight.platform.Clipboard
import gg.quavitia.ultralight.platform.FileSystem
import gg.quavitia.ultralight.platform.FontLoader
import gg.quavitia.ultralight.platform.Platform
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PlatformTest {
    /**
     * Initialised before the renderer and view fields, so every line the native side writes from
     * renderer creation on lands in it; the field order matters here.
     */
    private val log = LogLines().also { Platform.logger = it }
    private val renderer = Renderer.create()
    private val view = renderer.createView(20, 20)

    @AfterTest
    fun close() {
        // The view is closed before the renderer that created it.
        view.close()
        renderer.close()
    }

    @Test
    fun `key, mouse, scroll and gamepad events reach the native side with their fields`() {
        // The modifier set reaches the native side as one combined bit mask, so SHIFT plus ALT is
        // expected to log as modifiers=9; the boolean flags log as 1 or 0.
        view.fireKeyEvent(
            KeyEvent(KeyEventType.RAW_KEY_DOWN, setOf(KeyModifier.SHIFT, KeyModifier.ALT), 65, 30, "A", "a", isKeypad = true),
        )
        assertTrue(
            log.last("KeyEvent").endsWith(
                "type=RAW_KEY_DOWN modifiers=9 virtual_key_code=65 native_key_code=30 text=\"A\" " +
                    "unmodified_text=\"a\" is_keypad=1 is_auto_repeat=0 is_system_key=0",
            ),
            log.last("KeyEvent"),
        )
        view.fireMouseEvent(MouseEvent(MouseEventType.MOUSE_DOWN, 3, 4, MouseButton.RIGHT))
        assertTrue(log.last("MouseEvent").endsWith("type=DOWN x=3 y=4 button=RIGHT"), log.last("MouseEvent"))
        view.fireScrollEvent(ScrollEvent(ScrollEventType.SCROLL_BY_PAGE, -1, 2))
        assertTrue(log.last("ScrollEvent").endsWith("type=BY_PAGE delta_x=-1 delta_y=2"), log.last("ScrollEvent"))
        // Details are set before the CONNECTED event so that the logged id is "pad"; the button
        // value 1.0 is expected to log as 1.
        renderer.setGamepadDetails(1, "pad", 4, 12)
        renderer.fireGamepadEvent(GamepadEvent(1, GamepadEventType.CONNECTED))
        renderer.fireGamepadAxisEvent(GamepadAxisEvent(1, 2, 0.5))
        renderer.fireGamepadButtonEvent(GamepadButtonEvent(1, 3, 1.0))
        // Only lines starting with Gamepad are compared, in the order the three events were fired.
        assertEquals(
            listOf(
                "GamepadEvent type=CONNECTED index=1 id=\"pad\"", "GamepadAxisEvent index=1 axis_index=2 value=0.5",
                "GamepadButtonEvent index=1 button_index=3 value=1",
            ),
            log.lines.filter { it.startsWith("Gamepad") },
        )
        // A Windows-style key event is expected to fail to link on this platform, and the error
        // message must name the native constructor it tried to call.
        val error = assertFailsWith<UnsatisfiedLinkError> { view.fireKeyEvent(WindowsKeyEvent(KeyEventType.KEY_DOWN, 65, 0)) }
        assertTrue("ulCreateKeyEventWindows" in error.message!!, error.message)
    }

    @Test
    fun `the platform file system serves a file URL page`() {
        val asked = mutableListOf<String>()
        // The native side is expected to call fileExists first and openFile second, each time with
        // the path part of the file URL; the MIME type and charset come back in the logged loading
        // line.
        Platform.fileSystem = object : FileSystem {
            override fun fileExists(path: String) = (path == "/site/index.html").also { asked += "exists $path" }
            override fun getFileMimeType(path: String) = "text/html"
            override fun getFileCharset(path: String) = "utf-8"
            override fun openFile(path: String) = Buffer.copyOf("<title>Served</title>".toByteArray()).also { asked += "open $path" }
        }
        view.loadUrl("file:///site/index.html")
        renderer.update()
        assertEquals("Served", view.getTitle())
        assertEquals(listOf("exists /site/index.html", "open /site/index.html"), asked)
        assertTrue("Loading file:///site/index.html (text/html; charset=utf-8)" in log.lines, log.lines.toString())
    }

    @Test
    fun `the font loader is asked for its fallback font and to load it on the first paint`() {
        val asked = mutableListOf<String>()
        Platform.fontLoader = object : FontLoader {
            override fun getFallbackFont() = "Serif One".also { asked += "fallback" }
            override fun getFallbackFontForCharacters(characters: String, weight: Int, italic: Boolean) = "Serif One"
            override fun load(family: String, weight: Int, italic: Boolean): FontFile {
                asked += "load $family $weight $italic"
                return FontFile.fromFilePath("/fonts/serif-one.ttf")
            }
        }
        // Rendering is what starts the font lookup: the fallback family is asked for once and then
        // loaded at weight 400, not italic.
        renderer.render()
        assertEquals(listOf("fallback", "load Serif One 400 false"), asked)
        assertTrue(log.last("fallback font").endsWith("fallback font \"Serif One\" loaded"), log.lines.toString())
    }

    @Test
    fun `Ctrl+C and Ctrl+X write the typed text to the clipboard and Ctrl+V appends the clipboard's`() {
        val written = mutableListOf<String>()
        Platform.clipboard = object : Clipboard {
            override fun clear() = Unit
            override fun readPlainText() = "!"
            override fun writePlainText(text: String) { written += text }
        }
        // Sends a raw key-down with only CTRL held and the character's code as the virtual key
        // code, so 'C' gives 67.
        fun ctrl(key: Char) = view.fireKeyEvent(KeyEvent(KeyEventType.RAW_KEY_DOWN, setOf(KeyModifier.CTRL), key.code))
        "hi".forEach { view.fireKeyEvent(KeyEvent(KeyEventType.CHAR, virtualKeyCode = 0, text = "$it")) }
        // Trace: after typing "hi", Ctrl+C writes "hi", Ctrl+V appends the clipboard's "!" to make
        // "hi!", Ctrl+X writes "hi!" and empties the text, so the final Ctrl+C writes the empty
        // string.
        ctrl('C')
        ctrl('V')
        ctrl('X')
        ctrl('C')
        assertEquals(listOf("hi", "hi!", ""), written)
    }
}
