package uk.co.fenrorio.taskping

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.VelocityTracker
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.NotificationManagerCompat

import java.time.Instant
import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.CustomerMatch
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.api.Ticket
import uk.co.fenrorio.taskping.brain.AnthropicSummariser
import uk.co.fenrorio.taskping.brain.CapturedMsg

/**
 * The decision point for a customer message that was just picked up.
 *
 * It shows the message, lets the customer's name be checked, and offers two
 * outcomes: add to one of their open jobs, or create a new one. The job type
 * and the deadline are only asked for when creating a new job; the title is
 * written by the summariser, not asked here.
 */
class ArrivalActivity : AppCompatActivity() {

    companion object {
        private const val BLUR_RADIUS = 36
        private const val DISMISS_FRACTION = 0.4f

        /**
         * NEW_TASK lets a non-activity context start this screen; CLEAR_TOP brings back an
         * existing instance instead of stacking another on top.
         */
        fun intent(context: Context, msg: CapturedMsg, notificationId: Int): Intent =
            Intent(context, ArrivalActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .let { AskNotifications.putCapturedMsg(it, msg, notificationId) }
    }

    private lateinit var settings: SettingsStore
    private lateinit var client: HelpdeskClient
    private lateinit var msg: CapturedMsg
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the whole scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var customerName: AppCompatEditText
    private lateinit var choices: LinearLayout
    private lateinit var errorText: TextView

    private var match: CustomerMatch? = null
    private var addToTicket: Ticket? = null     // null means "new job"
    private var jobType: String = "fix"
    private var duration: String? = "48h"
    private var customDeadline: ZonedDateTime? = null
    private var working = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val captured = AskNotifications.capturedMsg(intent)
        Log.i(
            "TaskPingNotify",
            "arrival opened, extras=${if (captured == null) "MISSING" else "ok"} " +
                "action=${intent.action}",
        )
        // With no message to act on, the job list opens in place of a blank screen.
        if (captured == null) {
            // Nothing to act on — never leave a blank screen.
            startActivity(JobListActivity.intent(this))
            finish()
            return
        }
        msg = captured
        settings = SettingsStore(this)
        client = HelpdeskClient(settings)

        applyGlassBackdrop()
        setContentView(R.layout.activity_arrival)
        setUpDragToDismiss()
        customerName = findViewById(R.id.customerName)
        choices = findViewById(R.id.choices)
        errorText = findViewById(R.id.arrivalError)

        // Clear the ask notification behind this screen.
        val notificationId = intent.getIntExtra(AskNotifications.EXTRA_NOTIFICATION_ID, 0)
        NotificationManagerCompat.from(this).cancel(notificationId)

        // The message, where it came from and when it arrived.
        val isSms = msg.source == "sms"
        findViewById<TextView>(R.id.messageLabel).text =
            if (isSms) "SMS MESSAGE" else "WHATSAPP MESSAGE"
        findViewById<TextView>(R.id.messageText).text = "\"${msg.body}\""
        findViewById<TextView>(R.id.arrivedAt).text =
            Urgency.localStamp(Urgency.isoUtc(msg.tsMillis))

        // SMS prefers the chat for the shown name and the sender for the identifier; WhatsApp does
        // the reverse. Each falls back to the other when blank.
        customerName.setText(if (isSms) msg.chat.ifBlank { msg.sender } else msg.sender.ifBlank { msg.chat })

        // Toggle-style selections for the type and the create-new fields — only
        // one of each group is ever active.
        findViewById<TextView>(R.id.typeProgramming).setOnClickListener { setJobType("programming", fromUser = true) }
        findViewById<TextView>(R.id.typeFix).setOnClickListener { setJobType("fix", fromUser = true) }
        findViewById<TextView>(R.id.typeDemo).setOnClickListener { setJobType("demo", fromUser = true) }
        findViewById<TextView>(R.id.typeCallout).setOnClickListener { setJobType("callout", fromUser = true) }

        findViewById<TextView>(R.id.dueText).setOnClickListener { pickCustomDeadline() }
        findViewById<TextView>(R.id.duration24).setOnClickListener { setDuration("24h") }
        findViewById<TextView>(R.id.duration48).setOnClickListener { setDuration("48h") }
        findViewById<TextView>(R.id.duration7d).setOnClickListener { setDuration("7d") }
        // For visit types this chip becomes the date/time picker, as they have
        // no fixed window.
        findViewById<TextView>(R.id.durationCustom).setOnClickListener { pickCustomDeadline() }
        findViewById<TextView>(R.id.ignore).setOnClickListener { finish() }
        findViewById<TextView>(R.id.create).setOnClickListener { submit() }

        // Seed the header pills with their real meaning before anything is tapped.
        setJobType(jobType)
        setDuration("48h")
        renderChoices()
        lookUpCustomer()
    }

    /** The glass card can be dragged down by its handle: released past
     * [DISMISS_FRACTION] of its height, counting the fling's projected travel,
     * it goes; anything less springs back into place.
     */
    // The projection, the rubber band and the motion are Fluid's; this method
    // only wires the grab handle to them.
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpDragToDismiss() {
        val sheet = findViewById<View>(R.id.sheet)
        val handle = findViewById<View>(R.id.grabHandle)
        var touchOffset = 0f
        var velocity: VelocityTracker? = null
        val spring = Fluid.Spring(0f) { sheet.translationY = it }

        // The handle is tiny; give the gesture a bigger patch to land on.
        val slop = (28 * resources.displayMetrics.density).toInt()
        (handle.parent as? View)?.post {
            val area = Rect()
            handle.getHitRect(area)
            area.inset(-slop, -slop)
            (handle.parent as? View)?.touchDelegate =
                TouchDelegate(area, handle)
        }

        fun releaseTo(settling: Boolean) {
            // Units of 1000 give the velocity in pixels per second.
            velocity?.computeCurrentVelocity(1000)
            val fling = velocity?.yVelocity ?: 0f
            velocity?.recycle()
            velocity = null
            // The fling's projected travel is added before the threshold check. For example, on a
            // 1000 px sheet the cut-off is 400 px, so a card at 100 px needs at least 300 px of
            // projection to leave.
            val landing = spring.current + Fluid.project(fling)
            // A cancelled gesture never dismisses; it always springs back.
            val leaving = settling && landing > sheet.height * DISMISS_FRACTION
            if (leaving) {
                handle.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                spring.to(sheet.height.toFloat(), 1f, 0.28f, fling) {
                    finish()
                    // The sheet has already slid out, so no window animation is played on top.
                    overridePendingTransition(0, 0)
                }
            } else {
                spring.to(0f, 0.8f, 0.3f, fling)
            }
        }

        handle.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    spring.stop()
                    // The offset is taken against the sheet's current position, so grabbing it
                    // mid-animation carries on from where it is instead of jumping.
                    touchOffset = event.rawY - spring.current
                    velocity?.recycle()
                    velocity = VelocityTracker.obtain().also { it.addMovement(event) }
                    // Stops a scrolling parent from taking over the drag once it has started on
                    // the handle.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    velocity?.addMovement(event)
                    // Down carries the card; up resists like any sheet held at
                    // its limit.
                    val dragged = event.rawY - touchOffset
                    // Dragging down moves the card one to one. Dragging up is damped by
                    // Fluid.rubberband against the sheet height, and the sign is flipped back to
                    // keep it negative.
                    val next = if (dragged >= 0f) dragged
                               else -Fluid.rubberband(-dragged, sheet.height.toFloat())
                    spring.set(next)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    releaseTo(settling = true)
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    releaseTo(settling = false)
                    true
                }
                else -> false
            }
        }
    }

    /** Blur whatever is behind the window.
     *
     * It needs the compositor's blur, and not every device grants that;
     * without it the sheet stays flat but still works.
     */
    private fun applyGlassBackdrop() {
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        // The attributes are assigned back so the window takes up the new blur radius.
        window.attributes = window.attributes.also { it.blurBehindRadius = BLUR_RADIUS }
        // Just enough dim to hold the copy; the blur is what reads as glass.
        window.setDimAmount(0.28f)
        val compositor = getSystemService(WindowManager::class.java)
        // A null service counts as no blur.
        if (compositor?.isCrossWindowBlurEnabled != true) {
            Log.d("TaskPingArrival", "cross-window blur unavailable, the sheet stays flat")
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Work out who this is. The match drives the "add to an open job" choice. */
    private fun lookUpCustomer() {
        val note = findViewById<TextView>(R.id.matchNote)
        note.text = "Looking the customer up…"
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // The name is read when the lookup starts; edits made while it runs are not sent.
                client.matchCustomer(msg.source, identifier(), customerName.text?.toString())
            }
            when (result) {
                is ApiResult.Ok -> {
                    match = result.value
                    val open = result.value.openTickets.size
                    // Prefer the name the system already knows.
                    if (!result.value.created) customerName.setText(result.value.customer.name)
                    note.text = when {
                        result.value.created -> "New customer"
                        open == 1 -> "Matched existing customer · 1 open job"
                        else -> "Matched existing customer · $open open jobs"
                    }
                    renderChoices()
                }
                is ApiResult.Err -> note.text = result.readable()
            }
        }
    }

    private fun identifier(): String =
        if (msg.source == "sms") msg.sender.ifBlank { msg.chat }
        else msg.chat.ifBlank { msg.sender }

    private fun renderChoices() {
        choices.removeAllViews()
        val open = match?.openTickets.orEmpty()
        if (open.isEmpty()) {
            // With no open jobs there is nothing to add to, so the choice falls back to a new job
            // and no rows are shown.
            addToTicket = null
            return
        }
        val inflater = LayoutInflater.from(this)
        open.forEach { ticket ->
            choices.addView(choiceRow(inflater, ticket))
        }
        // Creating a new job is always available as the last choice.
        choices.addView(choiceRow(inflater, null))
    }

    private fun choiceRow(inflater: LayoutInflater, ticket: Ticket?): View {
        val row = inflater.inflate(R.layout.row_choice, choices, false)
        // Ids are compared, so the "New job" row (null ticket) is the selected one while
        // addToTicket is null, which is the starting state.
        val selected = ticket?.id == addToTicket?.id
        row.setBackgroundResource(if (selected) R.drawable.field_selected else R.drawable.field)
        val dot = row.findViewById<TextView>(R.id.choiceDot)
        dot.text = if (selected) "●" else "○"
        dot.setTextColor(if (selected) 0xFF9ECBFF.toInt() else 0xFF38424F.toInt())
        row.findViewById<TextView>(R.id.choiceTitle).text =
            if (ticket == null) "New job" else "Add to open job"
        row.findViewById<TextView>(R.id.choiceSubtitle).apply {
            visibility = if (ticket == null) View.GONE else View.VISIBLE
            if (ticket != null) {
                // A trip still ahead shows the time to the trip; anything else
                // shows the time left.
                text = if (ticket.isTrip && ticket.secondsRemaining > 0) {
                    "${ticket.title} · trip ${Urgency.timeText(ticket)}"
                } else {
                    "${ticket.title} · ${Urgency.timeText(ticket)} left"
                }
            }
        }
        row.setOnClickListener {
            addToTicket = ticket
            renderChoices()
            updateFieldsForChoice()
        }
        return row
    }

    /** The job type and deadline only matter when creating a new job. */
    private fun updateFieldsForChoice() {
        val newJob = addToTicket == null
        listOf(
            R.id.typeRow, R.id.durationRow, R.id.deadlineLabel, R.id.dueText,
        ).forEach { findViewById<View>(it).visibility = if (newJob) View.VISIBLE else View.GONE }
        findViewById<TextView>(R.id.create).text = if (newJob) "Create job" else "Add comment"
    }

    /** [fromUser] is true only for a tap, and only then does a visit type
     * without a time yet open the date picker.
     *
     * The visit types carry no fixed window: their deadline is the trip time,
     * so the fixed duration chips are hidden and no duration is kept for them.
     */
    private fun setJobType(type: String, fromUser: Boolean = false) {
        jobType = type
        paint(
            mapOf(
                "programming" to findViewById<TextView>(R.id.typeProgramming),
                "fix" to findViewById<TextView>(R.id.typeFix),
                "demo" to findViewById<TextView>(R.id.typeDemo),
                "callout" to findViewById<TextView>(R.id.typeCallout),
            ),
            type,
        )
        val visit = type in Ticket.VISIT_TYPES
        listOf(R.id.duration24, R.id.duration48, R.id.duration7d).forEach {
            findViewById<View>(it).visibility = if (visit) View.GONE else View.VISIBLE
        }
        // For visit types the "Custom" chip becomes the date and time picker.
        findViewById<TextView>(R.id.durationCustom).text =
            if (visit) "Pick date & time" else "Custom"
        if (visit) {
            findViewById<TextView>(R.id.deadlineLabel).text = "VISIT TIME"
            duration = null
            paint(durationChips(), "custom")
        } else {
            findViewById<TextView>(R.id.deadlineLabel).text = "DEADLINE"
            // A visit type clears duration, so coming back from one with no picked time would
            // leave no deadline at all; 48h is restored in that case.
            if (customDeadline == null && duration == null) setDuration("48h")
        }
        updateDueText()
        // Only a tap opens the picker, so seeding the type in onCreate never pops a dialog.
        if (fromUser && visit && customDeadline == null) pickCustomDeadline()
    }

    private fun durationChips() = mapOf(
        "24h" to findViewById<TextView>(R.id.duration24),
        "48h" to findViewById<TextView>(R.id.duration48),
        "7d" to findViewById<TextView>(R.id.duration7d),
        "custom" to findViewById<TextView>(R.id.durationCustom),
    )

    private fun setDuration(value: String) {
        // Duration and the cleared deadline must be set before the type switch below; with
        // duration already non-null, setJobType("fix") does not call back into setDuration, so the
        // two never loop.
        duration = value
        customDeadline = null
        // A fixed window does not apply to a visit, so picking one switches the
        // type back to a fix.
        if (jobType in Ticket.VISIT_TYPES) setJobType("fix")
        paint(durationChips(), value)
        updateDueText()
    }

    private fun pickCustomDeadline() {
        // Open the pickers at the deadline already picked, or a day from now.
        val current = customDeadline ?: ZonedDateTime.now(Urgency.LONDON).plusHours(24)
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                customDeadline = ZonedDateTime.of(year, month + 1, day, hour, minute, 0, 0, Urgency.LONDON)
                duration = null
                paint(durationChips(), "custom")
                updateDueText()
            }, current.hour, current.minute, true).show()
        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }

    /** Always show the exact due time, so the commitment being made is explicit. */
    private fun updateDueText() {
        val due = findViewById<TextView>(R.id.dueText)
        due.text = customDeadline?.let {
            val verb = if (jobType in Ticket.VISIT_TYPES) "Trip" else "Due"
            "$verb ${Urgency.localStamp(Urgency.isoUtc(it.toInstant().toEpochMilli()))}"
        } ?: if (jobType in Ticket.VISIT_TYPES) {
            "Pick the trip date and time"
        } else {
            // Both "48h" and a null duration fall to 48 hours. For example, "7d" gives 168.
            val hours = when (duration) {
                "24h" -> 24L
                "7d" -> 24L * 7
                else -> 48L
            }
            // The due time is worked out from now each time the text is refreshed, so it moves
            // with the clock until the job is created.
            val ends = ZonedDateTime.now(Urgency.LONDON).plusHours(hours)
            "Due ${Urgency.localStamp(Urgency.isoUtc(ends.toInstant().toEpochMilli()))}"
        }
    }

    private fun paint(chips: Map<String, TextView>, selected: String) {
        chips.forEach { (key, view) ->
            val on = key == selected
            view.setBackgroundResource(if (on) R.drawable.field_selected else R.drawable.field)
            view.setTextColor(if (on) 0xFFE7EAEE.toInt() else 0xFF8B94A1.toInt())
            view.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun submit() {
        // Guards against a second submit while one is in flight. working is set before the
        // coroutine starts and cleared when it returns.
        if (working) return
        val name = customerName.text?.toString()?.trim().orEmpty()
        if (name.isBlank()) return showError("The customer needs a name.")
        val deadline = customDeadline
        if (addToTicket == null && jobType in Ticket.VISIT_TYPES && deadline == null) {
            return showError("A trip needs its date and time.")
        }
        // A new job's deadline must lie in the future; adding a comment carries
        // no deadline, so it passes through untouched.
        if (addToTicket == null && deadline?.toInstant()?.isAfter(Instant.now()) == false) {
            return showError("Pick a time in the future.")
        }

        working = true
        errorText.visibility = View.GONE
        val button = findViewById<TextView>(R.id.create)
        val idle = button.text
        button.text = "Working…"

        scope.launch {
            // The target is captured before the network call, so a row tapped meanwhile cannot
            // change what is posted.
            val target = addToTicket
            val outcome = withContext(Dispatchers.IO) {
                if (target != null) {
                    when (val r = client.addComment(target.id, msg.body)) {
                        is ApiResult.Ok -> Outcome("Added to ${target.customerName}: ${target.title}", target.id)
                        is ApiResult.Err -> Outcome(r.readable(), null, failed = true)
                    }
                } else createJob(name, deadline)
            }
            // If the activity is destroyed first, the scope is cancelled and none of this runs.
            working = false
            button.text = idle
            if (outcome.failed) showError(outcome.text)
            else {
                Notifications.result(this@ArrivalActivity, outcome.text, outcome.ticketId)
                PollWorker.runNow(this@ArrivalActivity) // show the change straight away
                finish()
            }
        }
    }

    private data class Outcome(val text: String, val ticketId: Int?, val failed: Boolean = false)

    private fun createJob(name: String, deadline: ZonedDateTime?): Outcome {
        // The title is written by the summariser from the message.
        val title = AnthropicSummariser(settings).titleFor(msg)
        val deadlineIso = deadline?.let { Urgency.isoUtc(it.toInstant().toEpochMilli()) }
        /**
         * At most one deadline form is sent. Visit types send the picked time as scheduledAt. Other
         * types send the picked deadline if there is one, and otherwise the duration code ("24h",
         * "48h" or "7d").
         */
        return when (val r = client.createTicket(
            jobType = jobType,
            title = title,
            message = msg.body,
            source = msg.source,
            channel = msg.source,
            identifier = identifier(),
            displayName = name,
            // Visit types run to a fixed time; response types to a window.
            deadlineAt = if (jobType in Ticket.VISIT_TYPES) null else deadlineIso,
            duration = if (jobType in Ticket.VISIT_TYPES) null else if (deadlineIso == null) duration else null,
            scheduledAt = if (jobType in Ticket.VISIT_TYPES) deadlineIso else null,
            receivedAt = Urgency.isoUtc(msg.tsMillis),
        )) {
            is ApiResult.Ok -> Outcome("Job created: ${r.value.title}", r.value.id)
            is ApiResult.Err -> Outcome(r.readable(), null, failed = true)
        }
    }

    private fun showError(text: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = text
    }
}
