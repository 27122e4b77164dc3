/*
 * Screen for building a new job and sending it through HelpdeskClient. onCreate wires every
 * control and starts a background customer load; the picker then fills either an existing customer
 * or a typed new name. The job type decides whether the deadline is a duration from now or an
 * exact visit date and time. The mutable fields hold the form state between taps: submit reads
 * them, checks them in order, makes the create call on an IO thread, then opens the new ticket or
 * shows the error.
 */
package uk.co.fenrorio.taskping

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import java.time.Instant
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.Customer
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.api.Ticket

/**
 * Create a job from the phone: a title, a customer (existing or new), the job type and
 * its deadline or visit time, with optional location and message.
 */
class NewJobActivity : AppCompatActivity() {

    companion object {
        /**
         * Always the first picker row, so row 0 means a new customer and every other row is offset
         * by one into the collapsed list.
         */
        private const val CREATE_NEW = "Create new…"

        /**
         * NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes any activities
         * above an existing instance in the task.
         */
        fun intent(context: Context): Intent =
            Intent(context, NewJobActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * Main dispatcher lets coroutine results touch views directly; SupervisorJob keeps one failed
     * launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var client: HelpdeskClient
    private lateinit var customerField: AppCompatEditText

    private var customers: List<Customer> = emptyList()
    private var chosen: Customer? = null          // an existing customer, from the picker
    /**
     * True while customerField is a free-text box for a new name rather than a read-only display
     * of chosen.
     */
    private var creatingNew = false
    private var jobType = "fix"
    /**
     * Null means no preset length is in force: a custom date was picked, or the type is a trip.
     * setDuration and the date picker each clear the other's value.
     */
    private var duration: String? = "48h"
    private var customDeadline: ZonedDateTime? = null
    /**
     * Set for the length of one create call so repeated taps on the button are ignored.
     */
    private var working = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newjob)
        client = HelpdeskClient(SettingsStore(this))

        findViewById<TextView>(R.id.back).setOnClickListener { finish() }

        // Pressing the customer field opens the picker, unless a new name is being typed.
        customerField = findViewById(R.id.customerField)
        customerField.setOnClickListener { if (!creatingNew) pickCustomer() }
        findViewById<TextView>(R.id.customerPick).setOnClickListener { pickCustomer() }

        findViewById<TextView>(R.id.typeProgramming).setOnClickListener { setJobType("programming", fromUser = true) }
        findViewById<TextView>(R.id.typeFix).setOnClickListener { setJobType("fix", fromUser = true) }
        findViewById<TextView>(R.id.typeDemo).setOnClickListener { setJobType("demo", fromUser = true) }
        findViewById<TextView>(R.id.typeCallout).setOnClickListener { setJobType("callout", fromUser = true) }

        findViewById<TextView>(R.id.dueText).setOnClickListener { pickCustomDeadline() }
        findViewById<TextView>(R.id.duration24).setOnClickListener { setDuration("24h") }
        findViewById<TextView>(R.id.duration48).setOnClickListener { setDuration("48h") }
        findViewById<TextView>(R.id.duration7d).setOnClickListener { setDuration("7d") }
        findViewById<TextView>(R.id.durationCustom).setOnClickListener { pickCustomDeadline() }

        findViewById<TextView>(R.id.createJob).setOnClickListener { submit() }

        // Called without fromUser, so a trip type never opens the date picker on start.
        setJobType(jobType)
        setDuration("48h")
        // Until this finishes, the picker lists only the create-new row.
        loadCustomers()
    }

    override fun onDestroy() {
        // Cancelling the scope stops pending loads or submits from touching views after the screen
        // is gone.
        scope.cancel()
        super.onDestroy()
    }

    // ----- customers ------------------------------------------------------------------------

    private fun loadCustomers() {
        scope.launch {
            // Network call runs on IO; the when runs back on Main, where customers is assigned.
            when (val result = withContext(Dispatchers.IO) { client.customers() }) {
                is ApiResult.Ok -> customers = result.value
                is ApiResult.Err -> showError(result.readable())  // can still create a new one
            }
        }
    }

    private fun pickCustomer() {
        // Position in named is the picker row minus one.
        val named = SimilarCustomers.collapse(customers)
        val labels = mutableListOf(CREATE_NEW)
        named.forEach { entry ->
            var label = entry.label
            // For example an entry with 3 open jobs reads "label  ·  3 open".
            label += "  ·  ${entry.openCount} open"
            // An entry that joins several records says how many.
            if (entry.recordCount > 1) label += " · ${entry.recordCount} records"
            labels += label
        }
        AlertDialog.Builder(this, R.style.Theme_TaskPing_Dialog)
            .setTitle("Customer")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == 0) startNewCustomer() else useExisting(named[which - 1])
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun startNewCustomer() {
        // Clearing chosen makes submit depend on the typed name alone.
        chosen = null
        creatingNew = true
        customerField.isFocusableInTouchMode = true
        customerField.isFocusable = true
        customerField.isCursorVisible = true
        customerField.setText("")
        customerField.hint = "Name of the new customer"
        customerField.requestFocus()
        getSystemService(InputMethodManager::class.java)?.showSoftInput(customerField, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun useExisting(entry: SimilarCustomers.Named) {
        // submit sends the id of entry.primary, not of the other joined records.
        chosen = entry.primary
        creatingNew = false
        customerField.setText(entry.label)
        // Making the field unfocusable means a tap reaches the click listener, which reopens the
        // picker.
        customerField.isFocusable = false
        customerField.isFocusableInTouchMode = false
        customerField.isCursorVisible = false
        customerField.clearFocus()
    }

    // ----- the job type picks the deadline's shape --------------------------------------------

    private fun setJobType(type: String, fromUser: Boolean = false) {
        jobType = type
        paint(
            mapOf(
                "programming" to findViewById(R.id.typeProgramming),
                "fix" to findViewById(R.id.typeFix),
                "demo" to findViewById(R.id.typeDemo),
                "callout" to findViewById(R.id.typeCallout)
            ),
            type
        )
        val trip = type in Ticket.VISIT_TYPES
        findViewById<TextView>(R.id.deadlineLabel).text = if (trip) "VISIT DATE & TIME" else "DEADLINE"

        // Durations are deadline lengths measured from now; a trip takes a date and time instead.
        val durationRow = listOf(R.id.duration24, R.id.duration48, R.id.duration7d)
        durationRow.forEach { findViewById<View>(it).visibility = if (trip) View.GONE else View.VISIBLE }
        findViewById<TextView>(R.id.durationCustom).text = if (trip) "Pick date & time" else "Custom"

        // Trips drop any duration. Leaving a trip with no custom date restores the 48h default; a
        // date picked earlier is kept and becomes the deadline.
        if (trip) {
            duration = null
            paint(durationChips(), "custom")
        } else if (customDeadline == null && duration == null) {
            duration = "48h"
            paint(durationChips(), "48h")
        }
        updateDueText()

        // A tap on a trip type without a date goes straight to the picker; the initial setup doesn't.
        if (fromUser && trip && customDeadline == null) pickCustomDeadline()
    }

    private fun durationChips(): Map<String, TextView> = mapOf(
        "24h" to findViewById(R.id.duration24),
        "48h" to findViewById(R.id.duration48),
        "7d" to findViewById(R.id.duration7d),
        "custom" to findViewById(R.id.durationCustom)
    )

    private fun setDuration(value: String) {
        duration = value
        customDeadline = null
        paint(durationChips(), value)
        updateDueText()
    }

    private fun pickCustomDeadline() {
        // Picker opens on the current custom deadline, or on 24 hours from now in Urgency.LONDON.
        val start = customDeadline ?: ZonedDateTime.now(Urgency.LONDON).plusHours(24)
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                customDeadline = ZonedDateTime.of(year, month + 1, day, hour, minute, 0, 0, Urgency.LONDON)
                duration = null
                paint(durationChips(), "custom")
                updateDueText()
            }, start.hour, start.minute, true).show()
        }, start.year, start.monthValue - 1, start.dayOfMonth).show()
    }

    private fun updateDueText() {
        val custom = customDeadline
        findViewById<TextView>(R.id.dueText).text = when {
            custom != null -> {
                val kind = if (jobType in Ticket.VISIT_TYPES) "Trip" else "Due"
                // The note is shown only with a trip date.
                val note = if (jobType in Ticket.VISIT_TYPES) " · hidden until 24h before" else ""
                "$kind ${Urgency.localStamp(Urgency.isoUtc(custom.toInstant().toEpochMilli()))}$note"
            }
            jobType in Ticket.VISIT_TYPES -> "Pick the trip date and time"
            else -> {
                // The preview is computed at display time: "24h" adds 24 hours, "7d" 168, and any
                // other value, including "48h", adds 48.
                val at = ZonedDateTime.now(Urgency.LONDON)
                    .plusHours(when (duration) { "24h" -> 24L; "7d" -> 168L; else -> 48L })
                "Due ${Urgency.localStamp(Urgency.isoUtc(at.toInstant().toEpochMilli()))}"
            }
        }
    }

    /**
     * Highlights the chip whose key equals selected and resets the rest; a value matching no key
     * leaves every chip plain.
     */
    private fun paint(chips: Map<String, TextView>, selected: String) {
        chips.forEach { (key, view) ->
            val on = key == selected
            view.setBackgroundResource(if (on) R.drawable.field_selected else R.drawable.field)
            // Colours are ARGB literals: fully opaque light text when selected, dimmer grey
            // otherwise.
            view.setTextColor(if (on) 0xFFE7EAEE.toInt() else 0xFF8B94A1.toInt())
            view.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    // ----- submit ---------------------------------------------------------------------------

    private fun submit() {
        if (working) return
        val title = findViewById<AppCompatEditText>(R.id.jobTitle).text?.toString()?.trim().orEmpty()
        // The field text counts only in new-customer mode, so a displayed existing label is never
        // sent as a name.
        val typedName = if (creatingNew) customerField.text?.toString()?.trim().orEmpty() else ""
        val customer = chosen
        val due = customDeadline

        // Checks run in order and stop at the first failure; an empty title is reported even if
        // the customer is also missing.
        when {
            title.isBlank() -> { showError("The job needs a title."); return }
            typedName.isBlank() && customer == null -> { showError(if (creatingNew) "The new customer needs a name." else "Pick a customer first."); return }
            jobType in Ticket.VISIT_TYPES && due == null -> { showError("A trip needs its date and time."); return }
            // Applies to any custom date, not just trips: a time equal to or earlier than now is
            // rejected.
            due != null && !due.toInstant().isAfter(Instant.now()) -> { showError("Pick a time in the future."); return }
        }

        working = true
        // Clears the previous error before each attempt; showError makes it visible again if this
        // one fails.
        findViewById<TextView>(R.id.newJobError).visibility = View.GONE
        val button = findViewById<TextView>(R.id.createJob)
        button.text = "Working…"

        val dueIso = due?.let { Urgency.isoUtc(it.toInstant().toEpochMilli()) }
        // Blank optional fields become null rather than empty strings.
        val location = findViewById<AppCompatEditText>(R.id.location).text?.toString()?.trim().orEmpty().ifBlank { null }
        val message = findViewById<AppCompatEditText>(R.id.message).text?.toString()?.trim().orEmpty().ifBlank { null }

        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // With a typed name the customer id is null and "manual" plus the name are sent;
                // otherwise only the id. Duration goes only when there is no custom date and no
                // trip. The date fills the first of its two slots for a non-trip and the second
                // for a trip. For example, fix with the 48h chip sends "48h" and two nulls;
                // callout with a date sends null duration, then null and the date.
                client.createTicket(
                    jobType,
                    title,
                    "web",
                    if (typedName.isNotBlank()) null else customer?.id,
                    if (typedName.isNotBlank()) "manual" else null,
                    typedName.ifBlank { null },
                    typedName.ifBlank { null },
                    duration.takeIf { dueIso == null && jobType !in Ticket.VISIT_TYPES },
                    dueIso.takeUnless { jobType in Ticket.VISIT_TYPES },
                    dueIso.takeIf { jobType in Ticket.VISIT_TYPES },
                    location,
                    message
                )
            }
            // Reset on both outcomes so the user can try again after an error.
            working = false
            button.text = "Create job"
            when (result) {
                is ApiResult.Ok -> {
                    PollWorker.runNow(this@NewJobActivity)
                    // Open the new ticket.
                    startActivity(TicketActivity.intent(this@NewJobActivity, result.value.id))
                    // Finishing keeps Back from returning to the submitted form.
                    finish()
                }
                is ApiResult.Err -> showError(result.readable())
            }
        }
    }

    private fun showError(text: String) {
        findViewById<TextView>(R.id.newJobError).apply {
            visibility = View.VISIBLE
            this.text = text
        }
    }
}
