/*
 * Shows open jobs as cards grouped under day headers by the London calendar date of their
 * deadline. onCreate wires the views and client and then calls load, which fetches tickets on the
 * IO dispatcher and resumes on the main thread to either render them or show the error text.
 * render filters to status "open", sorts, groups and builds a header per day followed by one card
 * per job from entry. The coroutine scope lives as long as the activity and is cancelled in
 * onDestroy, so a late result is not applied to a destroyed screen.
 */
package uk.co.fenrorio.taskping

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.api.Ticket

/**
 * Calendar view: open jobs grouped by the calendar date of their deadline.
 *
 * Hidden-scheduled jobs are listed too, with a note saying they stay hidden
 * until 24h before.
 */
class CalendarActivity : AppCompatActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the Main dispatcher lets
     * results touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    lateinit var client: HelpdeskClient
    private lateinit var rows: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        client = HelpdeskClient(SettingsStore(this))
        rows = findViewById(R.id.listRows)
        status = findViewById(R.id.listStatus)
        findViewById<TextView>(R.id.screenTitle).text = "Calendar"
        findViewById<TextView>(R.id.back).setOnClickListener { finish() }
        BottomNav.attach(this, BottomNav.CALENDAR)
        load()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun load() {
        status.text = "Loading…"
        scope.launch {
            // withContext keeps the network call off the main thread; the when branches run back
            // on Main.
            when (val result = withContext(Dispatchers.IO) { client.openTickets(true) }) {
                is ApiResult.Ok -> render(result.value)
                is ApiResult.Err -> status.text = result.readable()
            }
        }
    }

    private fun render(tickets: List<Ticket>) {
        rows.removeAllViews()
        val scheduled = tickets.filter { it.status == "open" }
            .sortedBy { it.deadlineAt ?: "" }
        // groupBy keeps first-seen key order, so day groups appear in the sort order above; a null
        // key becomes the "No date" header.
        val days = scheduled.groupBy { Urgency.london(it.deadlineAt)?.toLocalDate() }

        // Counts every fetched ticket, including non-open ones filtered out above, so 5 fetched
        // with 2 open reads "5 scheduled or due" over two cards.
        status.text = if (tickets.isEmpty()) "" else "${tickets.size} scheduled or due"
        // With no open jobs, a placeholder line is shown and the method returns before any headers
        // are built.
        if (days.isEmpty()) {
            rows.addView(TextView(this).apply {
                text = "Nothing booked or due."
                setTextColor(0xFF8B94A1.toInt()); textSize = 14f; setPadding(6, 24, 6, 24)
            })
            return
        }

        val inflater = LayoutInflater.from(this)
        val today = LocalDate.now(Urgency.LONDON)
        days.forEach { (day, group) ->
            rows.addView(dayHeader(day, today))
            group.forEach { rows.addView(entry(inflater, it)) }
        }
    }

    /** Header for one day's group: "Today" / "Tomorrow" prefix, else just the date. */
    private fun dayHeader(day: LocalDate?, today: LocalDate): View = TextView(this).apply {
        // Only today and the next day get a prefix; a job two days out shows just the formatted
        // date.
        text = when {
            day == null -> "No date"
            day == today -> "Today · ${day.format(DAY)}"
            day == today.plusDays(1) -> "Tomorrow · ${day.format(DAY)}"
            else -> day.format(DAY)
        }
        setTextColor(0xFF626B77.toInt()); textSize = 11f; letterSpacing = 0.07f; setTypeface(typeface, Typeface.BOLD)
        setPadding(6, 20, 6, 6)
    }

    /** Job card for one ticket; tapping it opens the ticket. */
    private fun entry(inflater: LayoutInflater, t: Ticket): View {
        // Passing rows with attachToRoot false gives the card the parent's layout params, while
        // render does the actual addView.
        val row = inflater.inflate(R.layout.row_job, rows, false)
        val lvl = Urgency.level(t)
        val hidden = t.isHiddenScheduled

        row.setBackgroundResource(R.drawable.job_card)
        row.findViewById<View>(R.id.jobAccent).background = GradientDrawable().apply {
            setColor(Urgency.accent(lvl))
            // The radius is 12dp converted to pixels, so density 2 gives 24px.
            val r = 12f * resources.displayMetrics.density
            // Corner radii run top-left, top-right, bottom-right, bottom-left in x/y pairs, so
            // only the left corners are rounded, matching the accent strip on the card's left
            // edge.
            cornerRadii = floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
        }
        row.findViewById<TextView>(R.id.jobCustomer).text = t.customerName

        row.findViewById<TextView>(R.id.jobTitle).text = t.title

        row.findViewById<TextView>(R.id.jobTime).apply {
            val d = Urgency.london(t.deadlineAt)
            // Shows a dash when the deadline yields no London time.
            text = d?.format(CLOCK) ?: "—"
            setTextColor(Urgency.colour(lvl))
        }

        val (badgeText, badgeColour) = Urgency.badge(t.jobType)
        row.findViewById<TextView>(R.id.jobBadge).apply {
            text = badgeText; setTextColor(badgeColour)
            background = GradientDrawable().apply { setColor(Urgency.badgeBackground(badgeColour)); cornerRadius = 5f * resources.displayMetrics.density }
        }

        // The flag is never shown in this view.
        row.findViewById<TextView>(R.id.jobFlag).visibility = View.GONE

        row.findViewById<TextView>(R.id.jobComments).apply {
            // The comments field carries the hidden-scheduled note instead of comment data.
            visibility = if (hidden) View.VISIBLE else View.GONE
            text = "hidden until 24h before"
        }

        row.setOnClickListener { startActivity(TicketActivity.intent(this, t.id)) }
        return row
    }

    companion object {
        /**
         * Formats as short weekday, day number and short month name, using UK conventions.
         */
        private val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)
        private val CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)

        fun intent(context: Context) = Intent(context, CalendarActivity::class.java)
    }
}
