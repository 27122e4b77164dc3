/*
 * Drives the new-job form end to end: a blank title is refused with an inline error, then a filled
 * form with a newly typed customer creates the job. The screen then starts the ticket screen with
 * the new id as an extra, and the job read back from the helpdesk must carry the typed fields.
 */
package uk.co.fenrorio.taskping

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.HelpdeskClient

@RunWith(RobolectricTestRunner::class)
class NewJobActivityTest {

    @Test
    fun refusesABlankTitleThenCreatesTheJobForANewCustomer() {
        val settings = Host.start()
        val activity = Robolectric.buildActivity(NewJobActivity::class.java).setup().get()
        fun field(id: Int) = activity.findViewById<EditText>(id)

        // Pressing create with an empty title must only set the error text.
        activity.findViewById<TextView>(R.id.createJob).performClick()
        assertEquals("The job needs a title.", activity.findViewById<TextView>(R.id.newJobError).text.toString())

        field(R.id.jobTitle).setText("Replace the office switch")
        activity.findViewById<TextView>(R.id.customerPick).performClick()
        // Picks the first entry of the customer dialog, after which the free-text customer field
        // is filled in.
        Host.dialog().listView.performItemClick(null, 0, 0)
        field(R.id.customerField).setText("Quayside Books")
        field(R.id.location).setText("12 Quay Street")
        // Chooses a 24-hour deadline, checked below as 86,400 seconds remaining, within a minute
        // to allow for the time the round trip takes.
        activity.findViewById<TextView>(R.id.duration24).performClick()
        activity.findViewById<TextView>(R.id.createJob).performClick()

        // Creation finishes asynchronously, so poll until an activity has been started; peek
        // leaves it in place for the read below.
        Host.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(TicketActivity::class.java.name, opened.component?.className)
        val job = (HelpdeskClient(settings).ticket(opened.getIntExtra("ticket_id", 0)) as ApiResult.Ok).value
        // The job type was never chosen, so fix is the expected default.
        assertEquals(listOf("Replace the office switch", "Quayside Books", "12 Quay Street", "fix"),
            listOf(job.title, job.customerName, job.location, job.jobType))
        assertEquals(24 * 3600.0, job.secondsRemaining.toDouble(), 60.0)
    }
}
