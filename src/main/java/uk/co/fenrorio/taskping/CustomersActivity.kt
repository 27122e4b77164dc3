package uk.co.fenrorio.taskping

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.api.Ticket

/**
 * Customers — a collapsed, one-per-person list, not a job-by-job history.
 *
 * SimilarCustomers collapses related customer records into one row carrying
 * the total job count and the open job count.
 *
 * Tapping a person EXPANDS to their actual jobs, recent ones only by default;
 * a further tap shows the older ones as well. Merging the records themselves
 * is done on the web board.
 */
class CustomersActivity : AppCompatActivity() {

    /**
     * Work resumes on Main, so the views can be touched after each withContext. SupervisorJob
     * keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var client: HelpdeskClient
    private lateinit var rows: LinearLayout
    private lateinit var status: TextView

    /** The row currently expanded to show its jobs, if any. */
    private var expandedId: Int? = null
    /** Jobs of the expanded row; null while they are still loading. */
    private var expandedJobs: List<Ticket>? = null
    /**
     * This only affects the currently expanded customer.
     */
    private var showingEverything = false

    private var named: List<SimilarCustomers.Named> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        client = HelpdeskClient(SettingsStore(this))
        rows = findViewById(R.id.listRows)
        status = findViewById(R.id.listStatus)
        findViewById<TextView>(R.id.screenTitle).text = "Customers"
        findViewById<TextView>(R.id.back).setOnClickListener { finish() }
        BottomNav.attach(this, BottomNav.CUSTOMERS)
        load()
    }

    /**
     * Cancelling stops pending fetches from writing to views after the activity is gone.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun load() {
        status.text = "Loading…"
        scope.launch {
            // The network call runs on IO. Its result comes back on Main.
            when (val r = withContext(Dispatchers.IO) { client.customers() }) {
                is ApiResult.Ok -> {
                    named = SimilarCustomers.collapse(r.value)
                    status.text = "${named.size} customer${if (named.size == 1) "" else "s"} · tap for their jobs · merge on the web board"
                    render()
                }
                is ApiResult.Err -> status.text = r.readable()
            }
        }
    }

    /**
     * Expand or collapse one customer.
     *
     * A collapsed customer can stand for several underlying records, so
     * expanding fetches every member record's jobs and merges them.
     */
    private fun toggle(entry: SimilarCustomers.Named) {
        // The primary record's id is the key for the whole collapsed row.
        val id = entry.primary.id
        if (expandedId == id) {
            expandedId = null
            expandedJobs = null
            render()
            return
        }

        expandedId = id
        // Cleared before rendering so the new row shows "Loading jobs…" rather than the previous
        // customer's jobs.
        expandedJobs = null
        render()                               // show the chevron move immediately

        scope.launch {
            val results = withContext(Dispatchers.IO) {
                // One request per member record, run one after another. A customer folded from
                // three records waits for three calls.
                entry.members.map { client.customerTickets(it.id) }
            }
            // The fetch can finish after this row was collapsed or another customer was opened.
            // Without this check those jobs would be filed under the wrong row.
            if (expandedId != id) return@launch   // someone else was opened meanwhile

            // If some records failed, say so rather than quietly showing a partial
            // job list as though it were the whole customer.
            results.filterIsInstance<ApiResult.Err>().firstOrNull()?.let {
                // Only the first failure is shown, and it replaces the customer count line.
                status.text = it.readable()
            }

            // A ticket returned under more than one member record appears once, and the first copy
            // is kept. The sort compares deadline strings as text, so it is chronological only as
            // far as their format sorts that way.
            expandedJobs = results
                .filterIsInstance<ApiResult.Ok<List<Ticket>>>()
                .flatMap { it.value }
                .distinctBy { it.id }
                // By deadline; jobs without one sort first.
                .sortedBy { it.deadlineAt ?: "" }
            // Each newly expanded customer starts on the 30-day view, even if the previous one was
            // showing everything.
            showingEverything = false

            render()
        }
    }

    private fun render() {
        // Every render rebuilds all rows from expandedId, expandedJobs and showingEverything, so
        // those fields are the only state that survives.
        rows.removeAllViews()
        if (named.isEmpty()) { rows.addView(note("No customers yet.")); return }
        val inflater = LayoutInflater.from(this)

        for (entry in named) {
            rows.addView(customerRow(inflater, entry))

            // The expanded list folds in the customer's jobs.
            if (expandedId == entry.primary.id) {
                rows.addView(remoteLink(entry))

                val jobs = expandedJobs
                if (jobs == null) {
                    rows.addView(note("Loading jobs…"))
                    // continue, not return, so the customers below the expanded one still get
                    // their rows.
                    continue
                }
                if (jobs.isEmpty()) {
                    rows.addView(note("No jobs for this customer."))
                    continue
                }
                val visible = if (showingEverything) jobs else recent(jobs)
                for (t in visible) rows.addView(jobRow(inflater, t))

                // This counts what recent() hid. For example, 12 jobs with 9 visible gives "tap
                // for 3 older". Once everything is shown this is 0 and the link goes away.
                val older = jobs.size - visible.size
                if (older > 0) {
                    val more = note("Showing the last 30 days · tap for $older older")
                    more.setTextColor(0xFF9ECBFF.toInt())
                    more.minHeight = dp(44)
                    more.setOnClickListener {
                        showingEverything = true
                        render()
                    }
                    rows.addView(more)
                }
            }
        }
    }

    private fun customerRow(inflater: LayoutInflater, entry: SimilarCustomers.Named) =
        inflater.inflate(R.layout.row_customer, rows, false).apply {
            val open = expandedId == entry.primary.id
            // Flagged means ANY of the folded-in records needs a look.
            val flagged = entry.members.any { it.needsReview }

            // The accent rides the customer's worst standing.
            findViewById<View>(R.id.customerAccent).background =
                rounded(accentColour(flagged, entry.openCount))

            findViewById<TextView>(R.id.customerName).text = entry.label

            // Open count on the right; empty when nothing is open.
            findViewById<TextView>(R.id.customerOpen).apply {
                val n = entry.openCount
                text = if (n > 0) "$n open" else ""
                setTextColor(0xFF38BDF8.toInt())
            }

            findViewById<TextView>(R.id.customerChevron).text = if (open) "▾" else "▸"

            // Job count, plus how many records were folded into this row.
            findViewById<TextView>(R.id.customerMeta).text = buildString {
                append("${entry.totalCount} job${if (entry.totalCount == 1) "" else "s"}")
                if (entry.recordCount > 1) append(" · ${entry.recordCount} records")
            }

            findViewById<TextView>(R.id.customerFlag).apply {
                visibility = if (flagged) View.VISIBLE else View.GONE
                // Setting cornerRadius replaces the left-only radii from rounded(), so the flag is
                // rounded on all four corners at 5dp.
                background = rounded(Urgency.YELLOW).also { it.cornerRadius = 5f * resources.displayMetrics.density }
            }

            setOnClickListener { toggle(entry) }
        }

    /** Link that opens this customer on the help desk. */
    private fun remoteLink(entry: SimilarCustomers.Named) =
        note("Remote · open on the help desk ↗").apply {
            setTextColor(0xFF9ECBFF.toInt())
            setTypeface(typeface, Typeface.NORMAL)
            minHeight = dp(44)
            gravity = Gravity.CENTER_VERTICAL
            contentDescription = "Remote: open ${entry.label} on the help desk"
            setOnClickListener { RemoteTab.openCustomer(this@CustomersActivity, entry.primary.id) }
        }

    /**
     * Drops done jobs whose deadline lies more than 30 days back; everything
     * else, including done jobs without a readable deadline, stays.
     */
    private fun recent(jobs: List<Ticket>): List<Ticket> {
        // The 30L keeps this in Long arithmetic. 30 days is 2,592,000,000 ms, which is more than
        // Int can hold (2,147,483,647), so Int arithmetic would overflow.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        return jobs.filter { t ->
            if (t.status != "done") return@filter true
            val ms = Urgency.london(t.deadlineAt)?.toInstant()?.toEpochMilli()
            ms == null || ms >= cutoff
        }
    }

    /**
     * One of the customer's jobs, in a compact board-style row. Open jobs show
     * the time left; done ones show when they were due instead.
     */
    private fun jobRow(inflater: LayoutInflater, t: Ticket) =
        inflater.inflate(R.layout.row_job_mini, rows, false).apply {
            val done = t.status == "done"
            val level = Urgency.level(t)

            findViewById<View>(R.id.miniAccent).background =
                rounded(if (done) Urgency.ROW_BORDER else Urgency.accent(level))

            // Completed rows are quieter, so open work stays the eye's first stop.
            alpha = if (done) 0.55f else 1f

            findViewById<TextView>(R.id.miniTitle).text = t.title
            findViewById<TextView>(R.id.miniWhen).text =
                (if (done) "Closed · was due " else "Due ") + Urgency.localStamp(t.deadlineAt)

            findViewById<TextView>(R.id.miniTime).apply {
                text = if (done) "DONE" else Urgency.timeText(t)
                setTextColor(if (done) 0xFF626B77.toInt() else Urgency.colour(level))
            }

            val (badge, colour) = Urgency.badge(t.jobType)
            findViewById<TextView>(R.id.miniBadge).apply {
                text = badge
                setTextColor(colour)
                background = rounded(Urgency.badgeBackground(colour)).also {
                    it.cornerRadius = 5f * resources.displayMetrics.density
                }
            }

            setOnClickListener { startActivity(TicketActivity.intent(this@CustomersActivity, t.id)) }
        }

    private fun note(text: String) = TextView(this).apply {
        this.text = text; setTextColor(0xFF8B94A1.toInt()); textSize = 12f
        setTypeface(typeface, Typeface.ITALIC)
        setPadding(dp(32), dp(6), dp(14), dp(12))
    }

    private fun rounded(colour: Int) = GradientDrawable().apply {
        setColor(colour)
        val r = 12f * resources.displayMetrics.density
        // The pairs run top-left, top-right, bottom-right, bottom-left, so only the left corners
        // are rounded. At density 2.0, r is 24px.
        cornerRadii = floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
    }

    private fun accentColour(flagged: Boolean, open: Int) = when {
        // A flag outranks open jobs, so a flagged customer shows amber even with open work.
        flagged -> Urgency.YELLOW; open > 0 -> 0xFF38BDF8.toInt(); else -> Urgency.ROW_BORDER
    }
    /**
     * Truncates: 44dp at density 2.625 gives 115px, not 116.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        fun intent(context: Context) = Intent(context, CustomersActivity::class.java)
    }
}
