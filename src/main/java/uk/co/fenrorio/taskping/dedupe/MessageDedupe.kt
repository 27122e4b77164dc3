package uk.co.fenrorio.taskping.dedupe

import uk.co.fenrorio.taskping.brain.CapturedMsg

/**
 * Drops a captured message that was already seen within [WINDOW_MILLIS], so one message
 * delivered twice (an SMS broadcast again, a WhatsApp notification updated) asks only once.
 */
object MessageDedupe {

    const val WINDOW_MILLIS = 10 * 60 * 1000L

    /** Ids stay clear of AskNotifications' fixed summary id, 424242. */
    private const val FIRST_ID = 1000
    private const val SUMMARY_ID = 424242

    private val seen = LinkedHashMap<List<String>, Long>()
    private var nextId = FIRST_ID

    /** A fresh notification id for a new message; null for one seen within the window. */
    @Synchronized
    fun accept(msg: CapturedMsg): Int? {
        val now = System.currentTimeMillis()
        seen.values.removeAll { now - it >= WINDOW_MILLIS }
        val key = listOf(msg.source, msg.chat, msg.sender, msg.body)
        if (key in seen) return null
        seen[key] = now
        if (nextId == SUMMARY_ID) nextId++
        return nextId++
    }
}
