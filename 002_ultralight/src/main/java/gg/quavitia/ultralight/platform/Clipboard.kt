package gg.quavitia.ultralight.platform

/**
 * Clipboard callbacks the engine calls when web content reads from or writes
 * to the system clipboard.
 */
interface Clipboard {
    /** Clears the clipboard. */
    fun clear()

    /** Returns the current clipboard contents as plain text. */
    fun readPlainText(): String

    /** Sets [text] as the clipboard's plain text. */
    fun writePlainText(text: String)
}
