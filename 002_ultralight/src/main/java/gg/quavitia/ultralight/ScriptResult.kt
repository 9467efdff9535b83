/*
 * Pairs a script's string result with an optional exception message. getOrThrow turns a present
 * message into a ScriptException carrying that same text.
 */
package gg.quavitia.ultralight

/**
 * The result of a Javascript evaluation routine.
 */
public data class ScriptResult(
    /**
     * The returned value from evaluating the script.
     */
    public val value: String,
    /**
     * The exception that occurred during evaluation, if any.
     */
    public val exception: String?,
) {
    /**
     * Depends only on exception: a result that has a message counts as failed even when value is
     * non-empty.
     */
    public val isSuccess: Boolean get() = exception == null

    /**
     * Return the value, or throw [ScriptException] with the exception message carried by this result.
     */
    public fun getOrThrow(): String {
        if (exception != null) {
            throw ScriptException(exception)
        }

        return value
    }
}
