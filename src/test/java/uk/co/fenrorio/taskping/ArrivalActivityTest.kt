package uk.co.fenrorio.taskping

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.HelpdeskClient
import uk.co.fenrorio.taskping.brain.CapturedMsg

@RunWith(RobolectricTestRunner::class)
class ArrivalActivityTest {

    private val settings = Host.start()

    private fun open(body: String): ArrivalActivity {
        val msg = CapturedMsg("whatsapp", "Harbour Cafe", "Harbour Cafe", body, System.currentTimeMillis())
        val activity = Robolectric.buildActivity(ArrivalActivity::class.java, ArrivalActivity.intent(Host.app, msg, 77)).setup().get()
        Host.waitUntil { activity.findViewById<TextView>(R.id.matchNote).text.startsWith("Matched") }
        return activity
    }

    private fun finish(activity: ArrivalActivity): String {
        activity.findViewById<TextView>(R.id.create).performClick()
        Host.waitUntil { activity.isFinishing }
        return shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun matchesTheCustomerAndCreatesAJobTitledByTheModel() {
        settings.anthropicApiKey = "sk-test"
        val activity = open("Hi there, the kitchen screen is frozen again. Can you come by today?")
        assertEquals("Matched existing customer · 2 open jobs", activity.findViewById<TextView>(R.id.matchNote).text.toString())
        assertEquals("Harbour Cafe", activity.findViewById<EditText>(R.id.customerName).text.toString())
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.choices).childCount)

        assertEquals("Job created: The kitchen screen is frozen again", finish(activity))
        val jobs = (HelpdeskClient(settings).customerTickets(3) as ApiResult.Ok).value
        val job = (HelpdeskClient(settings).ticket(jobs.single { it.title == "The kitchen screen is frozen again" }.id) as ApiResult.Ok).value
        assertEquals("original", job.comments.single().kind)
    }

    @Test
    fun addsTheMessageToAnOpenJob() {
        val activity = open("The card reader dropped off again at noon")
        activity.findViewById<LinearLayout>(R.id.choices).getChildAt(0).performClick()
        assertEquals("Add comment", activity.findViewById<TextView>(R.id.create).text.toString())
        assertEquals("Added to Harbour Cafe: Card reader drops off the Wi-Fi", finish(activity))
        val job = (HelpdeskClient(settings).ticket(102) as ApiResult.Ok).value
        assertTrue(job.comments.any { it.body == "The card reader dropped off again at noon" })
    }

    @Test
    fun springRunsTheSettleOfAMoveChainedFromASettle() {
        var settled = false
        lateinit var spring: Fluid.Spring
        spring = Fluid.Spring(0f) {}
        spring.to(100f) { spring.to(0f) { settled = true } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(settled)
    }
}
