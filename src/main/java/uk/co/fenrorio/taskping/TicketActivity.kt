/*
 * Shows one helpdesk ticket, chosen by the id in the launching intent, and lets the user comment
 * on it, extend or reopen it, close it, move it to another customer or rename its customer. Each
 * action sends its HelpdeskClient call to the IO dispatcher inside a main-thread scope, then back
 * on the main thread either renders the ticket that came back or puts the error in the status
 * line. render is the only place that sets isDone, customerId and customerName, so every handler
 * works from the last ticket shown. Changes that succeed usually re-fetch through load and ask
 * PollWorker to run at once.
 */
package uk.co.fenrorio.taskping

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText

import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.Comment
import uk.co.fenrorio.taskping.api.Customer
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.api.Ticket

/**
 * One job: its comment thread and the actions to extend, reopen, close or move it.
 */
class TicketActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_TICKET_ID = "ticket_id"

        /**
         * NEW_TASK lets a context that is not an activity start this screen; CLEAR_TOP removes any
         * activities stacked above an existing TicketActivity in the task.
         */
        fun intent(context: Context, ticketId: Int): Intent =
            Intent(context, TicketActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_TICKET_ID, ticketId)
    }

    /**
     * Main means code after each withContext touches views on the UI thread; SupervisorJob keeps
     * one failed request from cancelling the others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var client: HelpdeskClient
    private lateinit var thread: LinearLayout
    private lateinit var commentBox: AppCompatEditText
    private lateinit var sendButton: TextView
    /**
     * Zero means no ticket; the value is read once from the intent and never changes.
     */
    private var ticketId = 0
    /**
     * Set only by render; it decides whether the duration buttons reopen or extend.
     */
    private var isDone = false
    /**
     * Stays 0 until render runs, which keeps the remote link hidden and inert.
     */
    private var customerId = 0
    private var customerName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)

        client = HelpdeskClient(SettingsStore(this))
        thread = findViewById(R.id.thread)
        commentBox = findViewById(R.id.commentBox)
        sendButton = findViewById(R.id.sendComment)
        // A missing extra reads as 0, which the check below treats as no job.
        ticketId = intent.getIntExtra(EXTRA_TICKET_ID, 0)

        findViewById<TextView>(R.id.back).setOnClickListener { finish() }
        sendButton.setOnClickListener { send() }
        findViewById<TextView>(R.id.extend24).setOnClickListener { applyDuration("24h") }
        findViewById<TextView>(R.id.extend48).setOnClickListener { applyDuration("48h") }
        findViewById<TextView>(R.id.extend7d).setOnClickListener { applyDuration("7d") }
        findViewById<TextView>(R.id.extendCustom).setOnClickListener { pickCustomDeadline() }
        findViewById<TextView>(R.id.closeJob).setOnClickListener { confirmClose() }
        findViewById<TextView>(R.id.ticketCustomer).setOnClickListener { pickCustomer() }
        findViewById<TextView>(R.id.renameCustomer).setOnClickListener { renameCustomer() }
        findViewById<TextView>(R.id.remoteCustomer).setOnClickListener {
            // Guarded again here because the view could be tapped before render has hidden it.
            if (customerId > 0) RemoteTab.openCustomer(this, customerId)
        }

        if (ticketId <= 0) showStatus("No job was selected.") else load()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun load() {
        showStatus("Loading…")
        scope.launch {
            // The request runs on IO and its result comes back here on Main, where the views are
            // updated.
            when (val result = withContext(Dispatchers.IO) { client.ticket(ticketId) }) {
                is ApiResult.Ok -> render(result.value)
                is ApiResult.Err -> showStatus(result.readable())
            }
        }
    }

    private fun send() {
        // A null text becomes an empty string, so text that is blank or only spaces is refused
        // before any request.
        val body = commentBox.text?.toString()?.trim().orEmpty()
        if (body.isBlank()) {
            Toast.makeText(this, "Nothing to send", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the post is in flight so a second tap cannot send the comment twice; it
        // is enabled again whatever the outcome.
        sendButton.isEnabled = false
        scope.launch {
            val result = withContext(Dispatchers.IO) { client.addComment(ticketId, body) }
            sendButton.isEnabled = true
            when (result) {
                is ApiResult.Ok -> {
                    // The box is cleared only on success, so a failed comment stays in place for a
                    // retry.
                    commentBox.setText("")
                    copyForCustomer(body)
                    // The whole ticket is fetched again so the thread includes the new comment.
                    load()
                }
                is ApiResult.Err -> {
                    showStatus(result.readable())
                    Toast.makeText(this@TicketActivity, result.readable(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** Puts the posted reply on the clipboard so it can be pasted to the customer. */
    private fun copyForCustomer(text: String) {
        // With no clipboard service the copy and its toast are skipped without a word.
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("Reply to customer", text))
        Toast.makeText(this, "Posted · copied, ready to paste", Toast.LENGTH_SHORT).show()
    }

    /** Extend for an open job; reopen-with-new-deadline for a done one. */
    private fun applyDuration(duration: String? = null, deadlineAt: String? = null) {
        // The reason is trimmed but not checked here; an empty box is sent as an empty string, not
        // as null.
        val reason = findViewById<AppCompatEditText>(R.id.reasonBox).text?.toString()?.trim()
        setActionsEnabled(false)
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // The preset buttons pass only a duration such as "24h", and the custom picker
                // passes only deadlineAt, so one of the two is always null.
                if (isDone) client.reopenTicket(ticketId, duration, deadlineAt, reason)
                else client.extendTicket(ticketId, duration, deadlineAt, reason)
            }
            // Enabled again before the result is examined, so the buttons come back after an error
            // as well.
            setActionsEnabled(true)
            when (result) {
                is ApiResult.Ok -> {
                    findViewById<AppCompatEditText>(R.id.reasonBox).setText("")
                    findViewById<TextView>(R.id.extend24)
                        .performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    // The returned ticket is drawn at once; load then shows "Loading…" and redraws
                    // from a fresh fetch.
                    render(result.value)
                    load()
                    PollWorker.runNow(this@TicketActivity)
                }
                is ApiResult.Err -> {
                    showStatus(result.readable())
                    Toast.makeText(this@TicketActivity, result.readable(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** A date then a time, in London time. */
    private fun pickCustomDeadline() {
        // The pickers open 24 hours ahead of now in London time.
        val start = ZonedDateTime.now(Urgency.LONDON).plusHours(24)
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                val at = ZonedDateTime.of(year, month + 1, day, hour, minute, 0, 0, Urgency.LONDON)
                // The London wall-clock time becomes epoch milliseconds, which Urgency.isoUtc
                // formats as the deadline.
                applyDuration(deadlineAt = Urgency.isoUtc(at.toInstant().toEpochMilli()))
            }, start.hour, start.minute, true).show()
        }, start.year, start.monthValue - 1, start.dayOfMonth).show()
    }

    /** A closing comment is required before a job is marked done. */
    private fun confirmClose() {
        // A new field is built for each dialog, so an earlier closing comment is never carried
        // over.
        val comment = AppCompatEditText(this).apply {
            hint = "Closing comment (required)"
            setSingleLine(false)
            maxLines = 4
        }
        AlertDialog.Builder(this)
            .setTitle("Close this job?")
            .setView(comment)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Mark done") { _, _ ->
                val text = comment.text?.toString()?.trim().orEmpty()
                // The positive button dismisses the dialog anyway, so a blank attempt means
                // opening it again.
                if (text.isBlank()) {
                    Toast.makeText(this, "A closing comment is required", Toast.LENGTH_LONG).show()
                } else {
                    close(text)
                }
            }
            .show()
    }

    /**
     * Works like applyDuration: the action buttons are off until the reply, then the returned
     * ticket is drawn and fetched again.
     */
    private fun close(comment: String) {
        setActionsEnabled(false)
        scope.launch {
            val result = withContext(Dispatchers.IO) { client.closeTicket(ticketId, comment) }
            setActionsEnabled(true)
            when (result) {
                is ApiResult.Ok -> {
                    render(result.value)
                    load()
                    PollWorker.runNow(this@TicketActivity)
                }
                is ApiResult.Err -> {
                    showStatus(result.readable())
                    Toast.makeText(this@TicketActivity, result.readable(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun pickCustomer() {
        showStatus("Loading customers…")
        scope.launch {
            // The status line shows "Loading customers…" until the list arrives; on success it is
            // hidden here because render is not called.
            when (val result = withContext(Dispatchers.IO) { client.customers() }) {
                is ApiResult.Ok -> {
                    findViewById<TextView>(R.id.ticketStatus).visibility = View.GONE
                    showCustomerDialog(result.value)
                }
                is ApiResult.Err -> showStatus(result.readable())
            }
        }
    }

    /** Offers the customers this job can be moved to, with similar records grouped together. */
    private fun showCustomerDialog(customers: List<Customer>) {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(4))
        }
        val inflater = LayoutInflater.from(this)
        val dialog = AlertDialog.Builder(this, R.style.Theme_TaskPing_Dialog)
            .setTitle("Move this job to…")
            .setNegativeButton("Cancel", null)
            .create()
        // Each entry has a primary record plus its members and counts; a pick always moves the job
        // to the primary id.
        val named = SimilarCustomers.collapse(customers, customerId)
        for (entry in named) {
            content.addView(customerChoice(inflater, content, entry) {
                dialog.dismiss()
                // Picking the entry whose primary is already the customer only closes the dialog;
                // if the current customer is a member but not the primary, the job moves to the
                // primary.
                if (entry.primary.id != customerId) moveToCustomer(entry.primary.id)
            })
        }
        // The rows are wrapped in a ScrollView so a long customer list can scroll inside the
        // dialog.
        dialog.setView(ScrollView(this).apply { addView(content) })
        dialog.show()
    }

    private fun customerChoice(
        inflater: LayoutInflater,
        parent: LinearLayout,
        named: SimilarCustomers.Named,
        onPick: () -> Unit,
    ): View {
        // A group counts as current if any of its records is the job's customer, not only its
        // primary.
        val isCurrent = named.members.any { it.id == customerId }
        val view = inflater.inflate(R.layout.row_customer_choice, parent, false).apply {
            findViewById<TextView>(R.id.choiceMark).apply {
                text = if (isCurrent) "●" else "○"
                setTextColor(if (isCurrent) 0xFF9ECBFF.toInt() else 0xFF38424F.toInt())
            }
            findViewById<TextView>(R.id.choiceName).apply {
                text = named.label
                setTextColor(if (isCurrent) 0xFF9ECBFF.toInt() else 0xFFE7EAEE.toInt())
            }
            findViewById<TextView>(R.id.choiceMeta).text = buildString {
                append("${named.openCount} open · ${named.totalCount} total")
                // With 3 open, 10 total, 2 records and current, the line reads "3 open · 10 total
                // ·  2 records  ·  current"; the records part appears only above one.
                if (named.recordCount > 1) append("  ·  ${named.recordCount} records")
                if (isCurrent) append("  ·  current")
            }
        }
        view.setOnClickListener { onPick() }
        return view
    }

    private fun renameCustomer() {
        // Pre-filled from the last render; before any load this is empty.
        val current = customerName
        val field = AppCompatEditText(this).apply {
            setText(current)
            setSelection(current.length)
            hint = "Customer name"
            setSingleLine(true)
        }
        AlertDialog.Builder(this, R.style.Theme_TaskPing_Dialog)
            .setTitle("Rename customer")
            .setView(LinearLayout(this).apply {
                setPadding(dp(20), dp(8), dp(20), 0)
                addView(field)
            })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val name = field.text?.toString()?.trim().orEmpty()
                if (name.isBlank()) {
                    Toast.makeText(this, "A name is required", Toast.LENGTH_SHORT).show()
                } else {
                    applyRename(name)
                }
            }
            .create().apply {
                // Asks for the soft keyboard to show when the dialog opens, so the name can be
                // edited right away.
                window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
                )
            }
            .show()
    }

    private fun applyRename(name: String) {
        showStatus("Renaming…")
        scope.launch {
            when (val result = withContext(Dispatchers.IO) {
                client.renameCustomer(customerId, name)
            }) {
                is ApiResult.Ok -> {
                    findViewById<TextView>(R.id.ticketStatus).visibility = View.GONE
                    // The name and header are updated from the response straight away, before load
                    // fetches the whole ticket again.
                    customerName = result.value.name
                    findViewById<TextView>(R.id.ticketCustomer).text =
                        "#$ticketId · ${result.value.name}"
                    load()
                    PollWorker.runNow(this@TicketActivity)
                }
                is ApiResult.Err -> showStatus(result.readable())
            }
        }
    }

    private fun moveToCustomer(newCustomerId: Int) {
        showStatus("Moving…")
        scope.launch {
            when (val result = withContext(Dispatchers.IO) {
                client.setTicketCustomer(ticketId, newCustomerId)
            }) {
                is ApiResult.Ok -> {
                    // The returned ticket is drawn, which updates customerId and customerName;
                    // unlike the other actions, no load follows.
                    render(result.value)
                    PollWorker.runNow(this@TicketActivity)
                }
                is ApiResult.Err -> showStatus(result.readable())
            }
        }
    }

    private fun LinearLayout.children(): List<View> =
        (0 until childCount).map { getChildAt(it) }

    /**
     * Pixels are truncated, not rounded: at a density of 2.625, dp(16) is 42 and dp(4) is 10.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun setActionsEnabled(enabled: Boolean) {
        // Only the five deadline and close buttons are covered; the send button has its own
        // enabled state.
        listOf(R.id.extend24, R.id.extend48, R.id.extend7d, R.id.extendCustom, R.id.closeJob)
            .forEach { findViewById<TextView>(it).isEnabled = enabled }
    }

    private fun showStatus(text: String) {
        // Each success path hides this line again, usually through render.
        findViewById<TextView>(R.id.ticketStatus).apply {
            visibility = View.VISIBLE
            this.text = text
        }
    }

    private fun render(ticket: Ticket) {
        // Hidden first; for a done ticket a closing note is shown again further down.
        findViewById<TextView>(R.id.ticketStatus).visibility = View.GONE
        customerName = ticket.customerName
        findViewById<TextView>(R.id.ticketCustomer).text = "#${ticket.id} · ${ticket.customerName}"
        findViewById<TextView>(R.id.ticketTitle).text = ticket.title

        // Any status other than "done" counts as open.
        val done = ticket.status == "done"
        val level = Urgency.level(ticket)
        findViewById<TextView>(R.id.ticketTime).apply {
            text = if (done) "DONE" else Urgency.timeText(ticket)
            setTextColor(if (done) Urgency.GREEN else Urgency.colour(level))
        }
        Urgency.badge(ticket.jobType).let { (label, colour) ->
            findViewById<TextView>(R.id.ticketBadge).apply {
                text = label
                setTextColor(colour)
                background = GradientDrawable().apply {
                    setColor(Urgency.badgeBackground(colour))
                    // Five dp corners, scaled by hand from the display density.
                    cornerRadius = 5f * resources.displayMetrics.density
                }
            }
        }

        findViewById<TextView>(R.id.ticketMeta).text = buildString {
            append("Received ${Urgency.localStamp(ticket.receivedAt)}")
            // The trip time appears only when a scheduled time exists and the ticket is a trip.
            ticket.scheduledAt?.let { if (ticket.isTrip) append(" · Trip ${Urgency.localStamp(it)}") }
            ticket.location?.let { append(" · $it") }
        }

        // These fields drive later actions: reopen or extend, the remote link, and the customer
        // for rename.
        isDone = done
        customerId = ticket.customerId
        findViewById<TextView>(R.id.remoteCustomer).visibility =
            if (customerId > 0) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.reasonLabel).text = when {
            done -> "REOPEN WITH A NEW DEADLINE"
            // Zero or fewer seconds left counts as overdue; only the label and hint change, and
            // the reason is still not checked here.
            ticket.secondsRemaining <= 0 -> "EXTEND — REASON REQUIRED"
            else -> "EXTEND DEADLINE"
        }
        findViewById<AppCompatEditText>(R.id.reasonBox).hint =
            if (done) "Reason (optional)" else "Reason (required once overdue)"
        findViewById<TextView>(R.id.closeJob).visibility = if (done) View.GONE else View.VISIBLE
        // An open ticket shows "+24h" as an extension; a done one shows "24h" as a new deadline.
        listOf(R.id.extend24 to "24h", R.id.extend48 to "48h", R.id.extend7d to "7d")
            .forEach { (id, short) -> findViewById<TextView>(id).text = if (done) short else "+$short" }
        // Shown after the earlier hide, so a closed ticket keeps this note on screen.
        if (done) showStatus("Closed. Reopen it below, or just add a comment.")

        // The thread is rebuilt from nothing on each render, so rows never duplicate across
        // reloads.
        thread.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (comment in ticket.comments) {
            thread.addView(commentView(inflater, comment))
        }
        // Scroll to the bottom of the thread.
        findViewById<View>(R.id.threadScroller).post {
            findViewById<ScrollView>(R.id.threadScroller).fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun commentView(inflater: LayoutInflater, comment: Comment): View {
        // The thread is passed only for layout parameters; attachToRoot is false because render
        // adds the row itself.
        val row = inflater.inflate(R.layout.row_comment, thread, false)
        val meta = row.findViewById<TextView>(R.id.commentMeta)
        val body = row.findViewById<TextView>(R.id.commentBody)
        val stamp = Urgency.localStamp(comment.createdAt)
        // "original" and "system" get their own look; every other kind is drawn as a normal reply.
        when (comment.kind) {
            "original" -> {
                row.setBackgroundResource(R.drawable.field)
                meta.text = "ORIGINAL MESSAGE · $stamp"
            }
            "system" -> {
                // Resource 0 removes any background, so system notes sit flat in the thread.
                row.setBackgroundResource(0)
                meta.text = "SYSTEM · $stamp"
                body.setTextColor(0xFF8B94A1.toInt())
                body.setTypeface(body.typeface, Typeface.ITALIC)
            }
            else -> {
                row.setBackgroundResource(R.drawable.job_card)
                // With no author label, the author type is shown in capitals instead.
                val who = comment.authorLabel ?: comment.authorType.uppercase()
                meta.text = "$who · $stamp"
            }
        }
        body.text = comment.body
        return row
    }
}
