/*
 * An immutable record of one console message, with its source, level and position.
 */
package gg.quavitia.ultralight

data class ConsoleMessage(
    val source: MessageSource,
    val level: MessageLevel,
    val message: String,
    val lineNumber: Int,
    val columnNumber: Int,
    val sourceId: String,
)
