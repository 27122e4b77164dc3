/*
 * Each run fetches the open tickets, with scheduled ones included or not per the showScheduled
 * setting, plus a summary, and caches both. It then posts deadline warnings and, inside the 9:00
 * and 13:00 windows, a summary notification. TicketCache is shared across runs: it keeps which
 * ticket and deadline pairs were warned and which summary slots were sent. The companion enqueues
 * a unique 15-minute periodic job and a unique one-off job; both need a network connection.
 */
package uk.co.fenrorio.taskping

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.api.Summary
import uk.co.fenrorio.taskping.api.Ticket

/**
 * Polls the helpdesk every 15 minutes.
 * Caches the list for the widget / instant-open UI, warns about tickets nearing
 * lateness (4h, once per deadline), and sends the 9am / 1pm summaries.
 */
class PollWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = SettingsStore(applicationContext)
        val client = HelpdeskClient(settings)
        val cache = TicketCache(applicationContext)

        when (val result = client.openTickets(settings.showScheduled)) {
            is ApiResult.Ok -> {
                // A failed summary call becomes null, so the tickets are still cached and warned
                // about, but no summary notification goes out on this poll.
                val summary = (client.summary() as? ApiResult.Ok)?.value
                cache.save(result.value, summary)
                Log.i(TAG, "polled ${result.value.size} open jobs")

                warnAboutDeadlines(cache, result.value)
                maybeSendSummary(cache, summary)
            }
            is ApiResult.Err -> Log.w(TAG, "poll failed: ${result.code} ${result.message}")
        }

        // This runs after a failed poll too, so the widget redraws from whatever the cache holds.
        JobsWidget.refresh(applicationContext)
        Result.success()            // never retry — just try again next tick
    }

    private fun warnAboutDeadlines(cache: TicketCache, tickets: List<Ticket>) {
        val open = tickets.filter { it.status == "open" }
        // The ids of the currently open tickets go to pruneWarned before any warning check in the
        // loop.
        cache.pruneWarned(open.map { it.id }.toSet())
        for (t in open) {
            // The test is inclusive, so exactly 14400 seconds left warns, as does any negative
            // value. The pair of id and deadlineAt is checked, not the id alone.
            if (t.secondsRemaining <= FOUR_HOURS && !cache.alreadyWarned(t.id, t.deadlineAt)) {
                Notifications.deadlineWarning(applicationContext, t)
                cache.markWarned(t.id, t.deadlineAt)
                Log.i(TAG, "warned about job ${t.id} (${t.secondsRemaining}s left)")
            }
        }
    }

    // A poll that lands anywhere in the window [slot, slot + GRACE) gets the
    // summary. Each slot sends at most once per day.
    private fun maybeSendSummary(cache: TicketCache, summary: Summary?) {
        if (summary == null) return
        val now = ZonedDateTime.now(Urgency.LONDON)
        for (hour in SUMMARY_HOURS) {
            val slot = now.toLocalDate().atTime(hour, 0).atZone(Urgency.LONDON)
            // With a 3-hour grace, the 9 slot covers 09:00 to just before 12:00 and the 13 slot
            // covers 13:00 to just before 16:00. A poll at 11:59 sends the morning summary and one
            // at 12:00 sends nothing.
            if (now >= slot && now < slot.plusHours(SLOT_GRACE_HOURS)) {
                // The date plus the hour gives one key per slot per day, so later polls in the
                // same window skip it.
                val key = "${now.toLocalDate()}T$hour"
                if (cache.summarySlotSent(key)) continue
                val body = if (summary.dueToday == 0 && summary.overdue == 0) {
                    "All clear — nothing due in the next 24h."
                } else {
                    "${summary.dueToday} due in the next 24h, ${summary.overdue} overdue"
                }
                // Hour 9 gives "Morning summary" and hour 13 gives "Midday summary".
                Notifications.summary(applicationContext, if (hour < 12) "Morning summary" else "Midday summary", body)
                cache.markSummarySlot(key)
                Log.i(TAG, "sent the $hour:00 summary: $body")
            }
        }
    }

    companion object {
        private const val TAG = "TaskPingPoll"
        private const val PERIODIC_WORK = "taskping.poll"
        private const val ONE_OFF_WORK = "taskping.poll.now"
        /**
         * 14400 seconds, compared against secondsRemaining.
         */
        private const val FOUR_HOURS = 4 * 3600L
        private val SUMMARY_HOURS = listOf(9, 13)
        private const val SLOT_GRACE_HOURS = 3L

        /**
         * KEEP leaves an already-enqueued periodic job and its timing untouched, so repeated calls
         * do not reset the cycle.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<PollWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(connected)
                    .build(),
            )
        }

        /** Poll right now (e.g. when the app opens). */
        fun runNow(context: Context) {
            // REPLACE cancels a pending one-off poll of the same name and enqueues this one
            // instead.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_OFF_WORK,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(PollWorker::class.java)
                    .setConstraints(connected)
                    .build(),
            )
        }

        private val connected = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }
}
