/*
 * Maps SDL keyboard data to Windows virtual-key codes and modifier sets using lookup tables built
 * once, when the object is first used. virtualKeyCode tries three sources in order: the layout
 * keycode for ASCII letters and digits, then the physical scancode table (with a NumLock-off
 * override for keypad keys), then the keycode again, through its embedded scancode or a
 * punctuation map. Zero is the shared "unmapped" result and also the default of every unset table
 * slot, so each stage falls through to the next. Modifier sets are precomputed, so lookups
 * allocate nothing.
 */
package gg.quavitia.ultralight.sdl

import gg.quavitia.ultralight.input.KeyModifier
import org.lwjgl.sdl.SDLKeycode.SDLK_SCANCODE_MASK
import org.lwjgl.sdl.SDLKeycode.SDL_KMOD_ALT
import org.lwjgl.sdl.SDLKeycode.SDL_KMOD_CTRL
import org.lwjgl.sdl.SDLKeycode.SDL_KMOD_GUI
import org.lwjgl.sdl.SDLKeycode.SDL_KMOD_SHIFT
import java.util.Collections
import java.util.EnumSet

/**
 * Translates SDL3 keyboard events into the cross-platform shapes the Ultralight engine
 * understands: a Windows virtual-key code and a set of [KeyModifier]s.
 *
 * Letters and digits are interpreted through the active layout's keycode (so `Ctrl+A` is still
 * select-all on QWERTZ/AZERTY). Every other key is derived from the SDL *scancode* (the physical
 * key, layout-agnostic), with the keycode as a last resort.
 */
object SdlKeyMap {

	/**
	 * Size of every scancode-indexed table; each public entry point checks a scancode against 0
	 * until this value before indexing, so negative or large inputs yield 0 or false instead of an
	 * exception.
	 */
	private const val SCANCODE_LIMIT = 512

	/**
	 * These tables are built in declaration order during object initialization, and nothing here
	 * writes to them afterwards.
	 */
	private val scancodeTable = buildScancodeTable()
	private val punctuationTable = buildPunctuationTable()
	private val numLockOffTable = buildNumLockOffTable()
	private val keypadScancodes = buildKeypadTable()
	private val modifierSets = buildModifierSets()

	/**
	 * Returns the Windows virtual-key code, or `0` if it can't be mapped.
	 * [numLock] is the current keypad NumLock state; pass `false` to get navigation behaviour.
	 */
	fun virtualKeyCode(keycode: Int, scancode: Int, numLock: Boolean = true): Int {
		// Letters and digits follow the active layout's keycode.
		val layoutKey = layoutKeyCode(keycode)
		// Example on AZERTY: the key in the QWERTY Q position reports keycode 'a' (97), so this
		// returns 65 (A) and Ctrl+A stays select-all, although scancode 20 alone would give 81
		// (Q).
		if (layoutKey != 0) return layoutKey

		// Everything else (symbols, function, arrows, keypad, …) follows the physical key.
		val physical = virtualKeyCodeForScancode(scancode, numLock)
		// Reached for keys other than letters and digits; 0 means the scancode slot was never
		// filled in buildScancodeTable.
		if (physical != 0) return physical

		// Unmapped scancode — best effort off the keycode.
		return virtualKeyCodeForKeycode(keycode)
	}

	/** The VK code for the **physical** key [scancode] (US-QWERTY interpretation), or `0`. */
	fun virtualKeyCodeForScancode(scancode: Int, numLock: Boolean = true): Int {
		if (scancode !in 0 until SCANCODE_LIMIT) return 0

		// With NumLock off, the keypad behaves like extended navigation for the same physical key.
		if (!numLock) {
			// Example: scancode 92 (KP 4) gives 37 (Left) here, whereas the main table holds 100;
			// scancodes missing from this map fall through to the main table.
			numLockOffTable[scancode]?.let { return it }
		}
		return scancodeTable[scancode]
	}

	/** The VK code derived from the raw [keycode] alone (letter/punctuation path), or `0`. */
	fun virtualKeyCodeForKeycode(keycode: Int): Int {
		// Letters and digits: follow the layout.
		val layoutKey = layoutKeyCode(keycode)
		if (layoutKey != 0) return layoutKey

		// Keycodes with bit 30 set carry the scancode in the remaining bits.
		if (keycode and SDLK_SCANCODE_MASK != 0) {
			// Example: keycode 0x4000003A clears bit 30 to leave scancode 58, which maps to 112
			// (F1); this path never applies the NumLock-off override.
			val scancode = keycode and SDLK_SCANCODE_MASK.inv()
			return if (scancode in 0 until SCANCODE_LIMIT) scancodeTable[scancode] else 0
		}

		// Punctuation / control: keycodes here are the US-layout character printed by that key.
		return punctuationTable[keycode] ?: 0
	}

	/** Whether [scancode] is a numeric keypad key. */
	fun isKeypad(scancode: Int): Boolean = scancode in 0 until SCANCODE_LIMIT && keypadScancodes[scancode]

	/** The [KeyModifier]s active in the SDL `mod` bit-mask. Returns a shared immutable set. */
	fun modifiers(keymod: Int): Set<KeyModifier> {
		// Packs the four modifier groups into a 4-bit index that matches buildModifierSets, with
		// left and right variants sharing one bit. Example: keymod 0x41 hits both the SHIFT mask
		// 0x3 and the CTRL mask 0xC0, giving index 2 or 8 = 10 and the set {CTRL, SHIFT}.
		var index = 0
		if (keymod and SDL_KMOD_ALT != 0) index = index or 1 // ALT
		if (keymod and SDL_KMOD_CTRL != 0) index = index or 2 // CTRL
		if (keymod and SDL_KMOD_GUI != 0) index = index or 4 // META (GUI)
		if (keymod and SDL_KMOD_SHIFT != 0) index = index or 8 // SHIFT
		// Equal modifier combinations always return the same shared instance; bits outside the
		// four masks never affect the result.
		return modifierSets[index]
	}

	/** a–z / 0–9 follow the active layout (matches the VK codes for those keys on a US-QWERTY char). */
	private fun layoutKeyCode(keycode: Int): Int = when (keycode) {
		in 97..122 -> 65 + (keycode - 97) // a–z → VK A–Z
		in 48..57 -> 48 + (keycode - 48) // 0–9 → VK 0–9
		else -> 0
	}

	/** SDL scancode (USB HID usage) → Windows VK. */
	private fun buildScancodeTable(): IntArray {
		// Unfilled slots stay 0, which every caller treats as unmapped.
		val t = IntArray(SCANCODE_LIMIT)

		// Letters A–Z (QWERTY positions): scancodes 4–29.
		for (i in 0 until 26) t[4 + i] = 65 + i
		// Number row 1–9, 0: scancodes 30–39.
		for (i in 0 until 9) t[30 + i] = 49 + i
		// Scancode 39 is the 0 key at the end of the row, so it gets 48 instead of continuing the
		// 49 + i run (30→49, 38→57).
		t[39] = 48

		// Control, editing, and navigation.
		t[40] = 13          // ENTER
		t[41] = 27          // ESC
		t[42] = 8           // BACKSPACE
		t[43] = 9           // TAB
		t[44] = 32          // SPACE
		// Symbol keys on the ANSI layout (positional scancodes).
		t[45] = 189         // -
		t[46] = 187         // =
		t[47] = 219         // [
		t[48] = 221         // ]
		t[49] = 220         // \
		t[50] = 220         // NON-US # → folded onto backslash
		t[51] = 186         // ;
		t[52] = 222         // '
		t[53] = 192         // `
		t[54] = 188         // ,
		t[55] = 190         // .
		t[56] = 191         // /
		t[100] = 226        // NON-US \ (ISO key next to Left Shift) → VK_OEM_102
		t[57] = 20          // CAPS LOCK

		// Function keys F1–F12 and F13–F24.
		for (i in 0 until 12) t[58 + i] = 112 + i    // 58–69
		// F13–F24 sit in a separate scancode block, but the VK run continues from F12: 104→124,
		// 115→135.
		for (i in 0 until 12) t[104 + i] = 124 + i   // 104–115

		// Print Screen / Scroll / Pause / Insert / Home / Page / Delete / End / arrows / NumLock.
		t[70] = 44          // PRINT SCREEN
		t[71] = 145         // SCROLL LOCK
		t[72] = 19          // PAUSE
		t[73] = 45          // INSERT
		t[74] = 36          // HOME
		t[75] = 33          // PAGE UP
		t[76] = 46          // DELETE
		t[77] = 35          // END
		t[78] = 34          // PAGE DOWN
		t[79] = 39          // RIGHT
		t[80] = 37          // LEFT
		t[81] = 40          // DOWN
		t[82] = 38          // UP
		t[83] = 144         // NUM LOCK (NumpadClear)

		// Keypad.
		t[84] = 111         // KP /
		t[85] = 106         // KP *
		t[86] = 109         // KP -
		t[87] = 107         // KP +
		t[88] = 13          // KP ENTER
		t[89] = 97          // 89–97 → KP 1..9
		// Keypad 1–9 are consecutive in both numberings, scancode 89 + i → 97 + i, so 93 (KP 5) →
		// 101; KP 0 comes after them at 98.
		for (i in 1 until 9) t[89 + i] = 97 + i
		t[98] = 96          // KP 0
		t[99] = 110         // KP .
		t[103] = 187        // KP =
		// Both keypad-equals scancodes report 187, the same code as the main-row = key.
		t[134] = 187        // KP =
		t[133] = 108        // KP , → VK_SEPARATOR
		t[101] = 93         // APPLICATION

		// Less common keys.
		t[116] = 43         // VK_EXECUTE
		t[117] = 47         // VK_HELP
		t[119] = 41         // VK_SELECT
		t[127] = 173        // VK_VOLUME_MUTE
		t[128] = 175        // VK_VOLUME_UP
		t[129] = 174        // VK_VOLUME_DOWN

		// International/JIS/Korean keys.
		t[136] = 21         // VK_KANA
		t[138] = 28         // VK_CONVERT
		t[139] = 29         // VK_NONCONVERT
		t[144] = 21         // VK_HANGUL
		t[145] = 25         // VK_HANJA

		t[156] = 12         // VK_CLEAR
		t[157] = 33         // VK_PRIOR
		t[158] = 13         // VK_RETURN
		t[159] = 108        // VK_SEPARATOR
		t[163] = 247        // VK_CRSEL
		t[164] = 248        // VK_EXSEL

		// Modifiers.
		t[224] = 17         // Left Ctrl
		t[225] = 16         // Left Shift
		t[226] = 18         // Left Alt
		t[227] = 91         // Left GUI
		// Left and right Ctrl, Shift and Alt share one VK each; only the GUI keys keep separate
		// codes (91 and 92).
		t[228] = 17         // Right Ctrl
		t[229] = 16         // Right Shift
		t[230] = 18         // Right Alt
		t[231] = 92         // Right GUI

		// System, media and browser keys.
		t[258] = 95         // VK_SLEEP
		t[262] = 250        // VK_PLAY
		t[267] = 176        // VK_MEDIA_NEXT_TRACK
		t[268] = 177        // VK_MEDIA_PREV_TRACK
		t[269] = 178        // VK_MEDIA_STOP
		t[271] = 179        // VK_MEDIA_PLAY_PAUSE
		t[272] = 181        // VK_LAUNCH_MEDIA_SELECT
		t[280] = 170        // VK_BROWSER_SEARCH
		t[281] = 172        // VK_BROWSER_HOME
		t[282] = 166        // VK_BROWSER_BACK
		t[283] = 167        // VK_BROWSER_FORWARD
		t[284] = 169        // VK_BROWSER_STOP
		t[285] = 168        // VK_BROWSER_REFRESH
		t[286] = 171        // VK_BROWSER_FAVORITES

		return t
	}

	/** Keycode → VK for the punctuation/control SDL gives a direct (US-layout) key name. */
	private fun buildPunctuationTable(): Map<Int, Int> = mapOf(
		// Control keys
		13 to 13,   // RETURN
		27 to 27,   // ESCAPE
		8 to 8,     // BACKSPACE
		9 to 9,     // TAB
		32 to 32,   // SPACE
		127 to 46,  // ASCII DELETE → VK_DELETE

		// Digit row as shifted keys (canonical glyphs). Treated as Shift+Digit.
		'!'.code to 49,
		'@'.code to 50,
		'#'.code to 51,
		'$'.code to 52,
		'%'.code to 53,
		'^'.code to 54,
		'&'.code to 55,
		'*'.code to 56,
		'('.code to 57,
		')'.code to 48,

		// Symbols (canonical glyph → base key).
		';'.code to 186,
		':'.code to 186,
		'='.code to 187,
		'+'.code to 187,
		','.code to 188,
		'<'.code to 188,
		'-'.code to 189,
		'_'.code to 189,
		'.'.code to 190,
		'>'.code to 190,
		'/'.code to 191,
		'?'.code to 191,
		'`'.code to 192,
		'~'.code to 192,
		'['.code to 219,
		'{'.code to 219,
		'\\'.code to 220,
		'|'.code to 220,
		']'.code to 221,
		'}'.code to 221,
		'\''.code to 222,
		'"'.code to 222,
	)

	/** Keypad keys that, with NumLock off, act as navigation (matches Windows behaviour). */
	private fun buildNumLockOffTable(): Map<Int, Int> = mapOf(
		98 to 45,        // KP 0 → Insert
		99 to 46,        // KP . → Delete
		89 to 35,        // KP 1 → End
		90 to 40,        // KP 2 → Down
		91 to 34,        // KP 3 → Page Down
		92 to 37,        // KP 4 → Left
		93 to 12,        // KP 5 → Clear
		94 to 39,        // KP 6 → Right
		95 to 36,        // KP 7 → Home
		96 to 38,        // KP 8 → Up
		97 to 33,        // KP 9 → Page Up
	)

	private fun buildKeypadTable(): BooleanArray {
		val keypad = BooleanArray(SCANCODE_LIMIT)
		// Marks the contiguous run from 84 (KP /) to 99 (KP .), the same run filled in the
		// scancode table, plus three scattered keypad keys.
		for (scancode in 84..99) keypad[scancode] = true
		keypad[103] = true // KP =
		keypad[133] = true // KP ,
		keypad[134] = true // KP =
		return keypad
	}

	/**
	 * Index bits follow modifiers(): 1 ALT, 2 CTRL, 4 META, 8 SHIFT, so all 16 combinations exist
	 * up front; for example, index 5 holds {ALT, META}. Wrapping each set with unmodifiableSet
	 * means callers cannot change the shared instances.
	 */
	private fun buildModifierSets(): Array<Set<KeyModifier>> = Array(16) { bits ->
		val set = EnumSet.noneOf(KeyModifier::class.java)
		if (bits and (1 shl 0) != 0) set.add(KeyModifier.ALT)
		if (bits and (1 shl 1) != 0) set.add(KeyModifier.CTRL)
		if (bits and (1 shl 2) != 0) set.add(KeyModifier.META)
		if (bits and (1 shl 3) != 0) set.add(KeyModifier.SHIFT)
		Collections.unmodifiableSet(set)
	}

}
