/*
 * Shows open jobs as cards that count down live: first painted from a local cache, then replaced
 * by data fetched from the helpdesk server. onCreate builds the client and cache and paints cached
 * data. onResume fetches fresh tickets and a summary off the main thread and starts a repeating
 * repaint that onPause stops. The tickets and the time they were loaded are kept in fields. render
 * uses them to recompute each ticket's remaining seconds, sort the tickets and rebuild every row,
 * styled through Urgency by each ticket's level.
 */
package uk.co.fenrorio.taskping

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.api.Summary
import uk.co.fenrorio.taskping.api.Ticket

/**
 * The open-jobs tab: jobs ordered from least time remaining to most, with overdue flashing.
 *
 * Only jobs with status "open" are shown.
 */
class JobListActivity : AppCompatActivity() {

    private lateinit var client: HelpdeskClient
    private lateinit var cache: TicketCache
    private lateinit var rows: LinearLayout
    private lateinit var status: TextView

    /**
     * Runs on the main dispatcher so coroutine bodies can touch views directly; SupervisorJob
     * stops one failed launch from cancelling the scope, and onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val ticker = Handler(Looper.getMainLooper())

    // Keep the server's numbers, and the moment they were set, so the countdown ticks live
    // without re-fetching.
    private var tickets: List<Ticket> = emptyList()
    private var summary: Summary? = null
    /**
     * Zero means no load time is known: aged then leaves tickets untouched and the empty row asks
     * the user to pull down.
     */
    private var loadedAtMillis: Long = 0L

    /**
     * Blocks overlapping fetches when pull-to-refresh and onResume both call refresh; cleared once
     * both network calls return.
     */
    private var loading = false

    /**
     * Repaints and reposts itself every TICK_MILLIS while the screen is in front; onResume posts
     * it and onPause removes every pending copy, so pause/resume cycles don't stack loops.
     */
    private val retick = object : Runnable {
        override fun run() {
            render()
            ticker.postDelayed(this, TICK_MILLIS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_joblist)

        cache = TicketCache(this)
        client = HelpdeskClient(SettingsStore(this))

        rows = findViewById(R.id.jobRows)
        status = findViewById(R.id.statusLine)

        findViewById<PullToRefreshScrollView>(R.id.scroller).onRefresh = { refresh() }
        BottomNav.attach(this, BottomNav.JOBS)

        findViewById<TextView>(R.id.addJob).setOnClickListener {
            startActivity(NewJobActivity.intent(this))
        }

        // Start (or confirm) the background checker.
        PollWorker.schedule(this)

        // Runs before the first onResume refresh, so cached cards show while the network call is
        // pending.
        showCached()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        ticker.postDelayed(retick, TICK_MILLIS)
    }

    override fun onPause() {
        ticker.removeCallbacks(retick)
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Instant paint from the cache, so the screen isn't blank while it fetches. */
    private fun showCached() {
        tickets = cache.tickets().filter { it.status == "open" }
        summary = cache.summary()
        // The aging baseline is this paint, not the cache's own timestamp, so cached seconds count
        // down from the moment they are shown.
        loadedAtMillis = if (cache.updatedAtMillis != 0L) System.currentTimeMillis() else 0L
        render()
    }

    // -- data --

    private fun refresh() {
        if (loading) return
        loading = true
        status.text = "Refreshing\u2026"

        val includeScheduled = SettingsStore(this).showScheduled

        scope.launch {
            // The summary is requested only after the ticket call finishes; the two calls run one
            // after the other, not in parallel.
            val result = withContext(Dispatchers.IO) { client.openTickets(includeScheduled) }
            val sumResult = withContext(Dispatchers.IO) { client.summary() }

            // Reached on both success and error, so the guard and the pull spinner are always
            // reset.
            loading = false
            findViewById<PullToRefreshScrollView>(R.id.scroller).finishRefreshing()

            when (result) {
                is ApiResult.Ok -> {
                    tickets = result.value.filter { it.status == "open" }
                    // A failed summary call leaves summary null but does not block the ticket
                    // update.
                    summary = (sumResult as? ApiResult.Ok)?.value
                    loadedAtMillis = System.currentTimeMillis()
                    // Stores the unfiltered list; showCached filters for "open" again when reading
                    // it back.
                    cache.save(result.value, summary)
                    status.text = ""
                    status.visibility = View.GONE
                    // Refresh the home-screen widget too.
                    JobsWidget.refresh(this@JobListActivity)
                }
                is ApiResult.Err -> {
                    // On error the previous tickets stay on screen and keep aging from the earlier
                    // loadedAtMillis.
                    status.visibility = View.VISIBLE
                    status.text = result.readable()
                }
            }
            render()
        }
    }

    // -- rendering --

    /**
     * Remaining time, recalculated from elapsed wall-clock time since the fetch
     * (seconds remaining minus elapsed seconds).
     */
    private fun aged(ticket: Ticket): Ticket {
        // Example: loaded 125 500 ms ago gives elapsed 125 s, so a ticket with 600 s left shows
        // 475. A clock set backwards yields a negative gap, which is clamped to 0.
        if (loadedAtMillis == 0L) return ticket
        val elapsed = (System.currentTimeMillis() - loadedAtMillis)
            .coerceAtLeast(0L) / 1000
        return ticket.copy(secondsRemaining = ticket.secondsRemaining - elapsed)
    }

    private fun render() {
        // Ordered least time to most, independently of what order the server gave.
        val displayed = tickets.map { aged(it) }.sortedBy { it.secondsRemaining }

        // Zero seconds counts as overdue, as do negative values produced by aging.
        val overdue = displayed.count { it.secondsRemaining <= 0 }
        val open = displayed.size

        findViewById<TextView>(R.id.chipOverdue).apply {
            visibility = if (overdue > 0) View.VISIBLE else View.GONE
            text = "$overdue overdue"
        }
        findViewById<TextView>(R.id.chipOpen).text = "$open open"

        // Every render, including each 30-second tick, discards and re-inflates all rows.
        rows.removeAllViews()

        if (displayed.isEmpty()) {
            rows.addView(emptyRow())
            return
        }

        val inflater = LayoutInflater.from(this)
        displayed.forEach { ticket ->
            rows.addView(jobRow(inflater, ticket))
        }
    }

    private fun emptyRow(): View {
        return TextView(this).apply {
            text = if (loadedAtMillis == 0L) "Nothing loaded yet — pull down to refresh." else "No open jobs."
            setTextColor(0xFF8B94A1.toInt())
            textSize = 14f
            setPadding(6, 24, 6, 24)
        }
    }

    private fun jobRow(inflater: LayoutInflater, ticket: Ticket): View {
        // Passing rows as parent without attaching applies its layout params; the row is added
        // later by render.
        val row = inflater.inflate(R.layout.row_job, rows, false)

        val level = Urgency.level(ticket)
        val isOverdue = level == Urgency.Level.OVERDUE

        // Card surface + its coloured leading edge.
        row.setBackgroundResource(if (isOverdue) R.drawable.job_card_overdue else R.drawable.job_card)
        row.findViewById<View>(R.id.jobAccent).background = accentBar(Urgency.accent(level))

        row.findViewById<TextView>(R.id.jobCustomer).text = ticket.customerName
        row.findViewById<TextView>(R.id.jobTitle).text =
            "#" + ticket.id + "  " + ticket.title

        // The countdown itself.
        val countdown = row.findViewById<TextView>(R.id.jobTime)
        countdown.text = Urgency.timeText(ticket)
        countdown.setTextColor(Urgency.colour(level))
        countdown.clearAnimation()
        if (Urgency.shouldFlash(level)) countdown.startAnimation(flash())

        // Job-type badge.
        val (badgeText, badgeColour) = Urgency.badge(ticket.jobType)
        row.findViewById<TextView>(R.id.jobBadge).apply {
            text = badgeText
            setTextColor(badgeColour)
            background = pill(Urgency.badgeBackground(badgeColour))
        }

        // Overdue jobs get a red flag.
        val flag = row.findViewById<TextView>(R.id.jobFlag)
        flag.visibility = if (isOverdue) View.VISIBLE else View.GONE
        flag.background = pill(Urgency.OVERDUE_ACCENT)

        // Comment count (first comment excluded), or when a scheduled job will show.
        val comments = row.findViewById<TextView>(R.id.jobComments)
        // A count of 1 gives 0 and hides the label; 3 gives "2 comments"; 0 gives -1 and also
        // hides it.
        val laterComments = ticket.commentCount - 1
        // Branch order matters: a hidden scheduled job shows its reveal time even if it has
        // comments, and overdue jobs never show a comment count.
        when {
            ticket.isHiddenScheduled -> {
                comments.visibility = View.VISIBLE
                comments.text = "shows " + Urgency.localStamp(ticket.deadlineAt) + " · 24h before"
            }
            laterComments > 0 && !isOverdue -> {
                comments.visibility = View.VISIBLE
                comments.text = if (laterComments == 1) "1 comment" else "$laterComments comments"
            }
            else -> comments.visibility = View.GONE
        }

        // Scheduled work is dimmed but still shown.
        row.alpha = if (ticket.isHiddenScheduled) 0.55f else 1.0f

        row.setOnClickListener {
            startActivity(TicketActivity.intent(this, ticket.id))
        }

        return row
    }

    // -- drawables --

    private fun accentBar(colour: Int): GradientDrawable {
        // Converts 12 dp to pixels for the current screen density.
        val radius = 12f * resources.displayMetrics.density
        return GradientDrawable().apply {
            setColor(colour)
            // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the two left corners are rounded.
            cornerRadii = floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius)
        }
    }

    private fun pill(colour: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(colour)
            cornerRadius = 5f * resources.displayMetrics.density
        }
    }

    private fun flash(): Animation {
        // Fades from full opacity to 30% over 600 ms, then back, repeating until the view's
        // animation is cleared.
        return AlphaAnimation(1.0f, 0.30f).apply {
            duration = 600
            repeatMode = AlphaAnimation.REVERSE
            repeatCount = AlphaAnimation.INFINITE
        }
    }

    companion object {
        /**
         * Countdowns advance in 30-second steps between repaints, though each repaint still
         * computes whole seconds.
         */
        private const val TICK_MILLIS = 30_000L

        /**
         * NEW_TASK allows launching from a non-activity context; CLEAR_TOP removes activities
         * above an existing instance in the task instead of stacking a new one.
         */
        fun intent(context: Context): Intent =
            Intent(context, JobListActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
