/*
 * Wraps a thrown JavaScript value. JSExceptionDetails extracts the message, stack, line and source
 * URL once at construction, and the message becomes this exception's own message.
 */
package gg.quavitia.ultralight.js

/** JavaScript exception returned by script evaluation or a synchronous call. */
public class JSException private constructor(
    public val value: JSValue,
    private val details: JSExceptionDetails,
) : RuntimeException(details.message) {
    public constructor(value: JSValue) : this(value, JSExceptionDetails.of(value))

    public val stack: String?
        get() = details.stack

    public val line: Int?
        get() = details.line

    public val sourceURL: String?
        get() = details.sourceURL
}
