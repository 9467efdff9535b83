/*
 * Being a single-method interface lets a Kotlin lambda serve as a Logger.
 */
package gg.quavitia.ultralight.platform

/**
 * Logger callback; the engine passes each log message with its [LogLevel].
 */
fun interface Logger {

    fun logMessage(level: LogLevel, message: String)
}
