package uk.co.fenrorio.taskping

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import uk.co.fenrorio.taskping.api.Summary
import uk.co.fenrorio.taskping.api.Ticket
import uk.co.fenrorio.taskping.api.parseTicket

/**
 * Holds the latest ticket list and summary in shared preferences.
 */
class TicketCache(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The cached tickets, with remaining time reduced by how long ago the cache was written. */
    fun tickets(): List<Ticket> {
        val raw = prefs.getString(KEY_TICKETS, null) ?: return emptyList()
        // Seconds since the cache was written, never negative.
        val elapsed = (System.currentTimeMillis() - updatedAtMillis).coerceAtLeast(0) / 1000
        return try {
            val items = JSONArray(raw)
            (0 until items.length()).mapNotNull { i ->
                try {
                    // A non-object entry, or one that fails to parse, is skipped, so one bad
                    // ticket does not empty the list.
                    parseTicket(items.optJSONObject(i) ?: return@mapNotNull null)
                } catch (_: JSONException) {
                    null
                }
            }.map { it.copy(secondsRemaining = it.secondsRemaining - elapsed) }
        } catch (_: JSONException) {
            // A stored string that is not a JSON array yields no tickets instead of an exception.
            emptyList()
        }
    }

    fun summary(): Summary? {
        val raw = prefs.getString(KEY_SUMMARY, null) ?: return null
        return try {
            val o = JSONObject(raw)
            // Missing fields read as 0.
            Summary(o.optInt("open"), o.optInt("overdue"), o.optInt("due_today"), o.optInt("done_today"))
        } catch (_: JSONException) {
            null
        }
    }

    val updatedAtMillis: Long
        get() = prefs.getLong(KEY_UPDATED_AT, 0)

    fun save(tickets: List<Ticket>, summary: Summary?) {
        val array = JSONArray()
        tickets.forEach { array.put(it.toJson()) }
        // Tickets and timestamp go into one edit, so tickets() measures elapsed time against this
        // same list.
        val editor = prefs.edit()
            .putString(KEY_TICKETS, array.toString())
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
        // A null summary leaves the previously stored summary in place.
        if (summary != null) {
            editor.putString(
                KEY_SUMMARY,
                JSONObject()
                    .put("open", summary.open)
                    .put("overdue", summary.overdue)
                    .put("due_today", summary.dueToday)
                    .put("done_today", summary.doneToday)
                    .toString(),
            )
        }
        editor.apply()
        // apply() updates the in-memory preferences at once, so the widget reads the new list
        // before the disk write finishes.
        JobsWidget.refresh(context)
    }

    // --- Alert de-duplication -------------------------------------------------
    //
    // One entry per ticket id, carrying the deadline it was warned for, so a ticket that is later
    // rescheduled is warned again rather than staying silenced under its old deadline.

    /** Whether [ticketId] has already been warned for this exact [deadlineAt]. */
    fun alreadyWarned(ticketId: Int, deadlineAt: String?): Boolean =
        warned().optString(ticketId.toString()) == (deadlineAt ?: NO_DEADLINE)

    fun markWarned(ticketId: Int, deadlineAt: String?) {
        val map = warned()
        // A null deadline is stored as NO_DEADLINE so it compares equal on the next check.
        map.put(ticketId.toString(), deadlineAt ?: NO_DEADLINE)
        prefs.edit().putString(KEY_WARNED, map.toString()).apply()
    }

    /** Drop entries for tickets that are no longer open, which keeps the map from growing forever. */
    fun pruneWarned(openIds: Set<Int>) {
        val map = warned()
        val kept = JSONObject()
        for (key in map.keys()) {
            // Keys that are not integers become -1 and are dropped unless -1 is open; an empty
            // openIds clears every entry.
            if ((key.toIntOrNull() ?: -1) in openIds) kept.put(key, map.optString(key))
        }
        prefs.edit().putString(KEY_WARNED, kept.toString()).apply()
    }

    private fun warned(): JSONObject = try {
        // A missing, blank or unparseable entry counts as nothing warned, so every ticket can be
        // warned again.
        JSONObject(prefs.getString(KEY_WARNED, "{}").orEmpty().ifBlank { "{}" })
    } catch (_: JSONException) {
        JSONObject()
    }

    // --- Daily summary de-duplication -----------------------------------------
    fun summarySlotSent(slotKey: String): Boolean = prefs.getString(KEY_LAST_SUMMARY_SLOT, "") == slotKey

    fun markSummarySlot(slotKey: String) {
        // Only the most recent slot is kept.
        prefs.edit().putString(KEY_LAST_SUMMARY_SLOT, slotKey).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "taskping.cache"
        const val KEY_TICKETS = "tickets"
        const val KEY_SUMMARY = "summary"
        const val KEY_UPDATED_AT = "updated_at"
        const val KEY_LAST_SUMMARY_SLOT = "last_summary_slot"
        const val KEY_WARNED = "warned_deadlines"
        const val NO_DEADLINE = "-"

        fun Ticket.toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("customer_id", customerId)
            .put("customer_name", customerName)
            .put("job_type", jobType)
            .put("title", title)
            .put("status", status)
            .put("location", location)
            .put("received_at", receivedAt)
            .put("deadline_at", deadlineAt)
            .put("scheduled_at", scheduledAt)
            .put("seconds_remaining", secondsRemaining)
            .put("is_overdue", isOverdue)
            .put("comment_count", commentCount)
    }
}
