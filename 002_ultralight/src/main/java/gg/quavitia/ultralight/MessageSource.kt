/*
 * Maps native console message source numbers to enum entries in both directions, through value
 * and a lookup map built from entries.
 */
package gg.quavitia.ultralight

public enum class MessageSource(public val value: Int) {
    XML(0),
    JS(1),
    NETWORK(2),
    CONSOLE_API(3),
    STORAGE(4),
    APP_CACHE(5),
    RENDERING(6),
    CSS(7),
    SECURITY(8),
    CONTENT_BLOCKER(9),
    MEDIA(10),
    MEDIA_SOURCE(11),
    WEB_RTC(12),
    ITP_DEBUG(13),
    PRIVATE_CLICK_MEASUREMENT(14),
    PAYMENT_REQUEST(15),
    OTHER(16);

    public companion object {
        private val byValue = entries.associateBy { it.value }

        /** Null for unknown values. */
        public fun fromValueOrNull(value: Int): MessageSource? = byValue[value]
    }
}
