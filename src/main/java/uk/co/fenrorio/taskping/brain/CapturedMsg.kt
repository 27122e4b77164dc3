package uk.co.fenrorio.taskping.brain

/**
 * One message as it should become a card, produced by a capture receiver and
 * handed to [AnthropicSummariser].
 *
 * Both sources resolve down to this shape so the enrichment path does not need to
 * know where a message came from.
 */
data class CapturedMsg(
    /** Which channel produced it, such as "sms". */
    val source: String,
    /**
     * The conversation the message arrived in. A resolved contact name when one is
     * known, otherwise the sender.
     */
    val chat: String,
    /** The individual sender. */
    val sender: String,
    val body: String,
    /** Unix epoch millis, taken from the source notification or SMS where possible. */
    val tsMillis: Long
)
