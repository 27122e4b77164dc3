package uk.co.fenrorio.taskping

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarActivityTest {

    @Test
    fun groupsOpenJobsUnderTheirDeadlineDays() {
        Host.start()
        val activity = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        val rows = activity.findViewById<LinearLayout>(R.id.listRows)
        Host.waitUntil { rows.childCount > 1 }

        // The seeded open jobs and their deadlines in hours from now, hidden #107 included.
        val now = ZonedDateTime.now(Urgency.LONDON)
        val expected = mutableListOf<String>()
        var lastDay: java.time.LocalDate? = null
        for ((title, hours) in listOf("Till printer offline" to -3.0, "Card reader drops off the Wi-Fi" to 2.5,
            "Booking form export to CSV" to 12.0, "Fit the kitchen order screen" to 20.0, "Email on the new laptop" to 36.0,
            "Show the new stock app" to 72.0, "Patient reminder texts" to 120.0)) {
            val day = now.plusMinutes((hours * 60).toLong()).toLocalDate()
            if (day != lastDay) {
                val date = day.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK))
                expected += when (day) {
                    now.toLocalDate() -> "Today · $date"
                    now.toLocalDate().plusDays(1) -> "Tomorrow · $date"
                    else -> date
                }
                lastDay = day
            }
            expected += title
        }
        val shown = (0 until rows.childCount).map { rows.getChildAt(it) }.map {
            (it.findViewById<TextView>(R.id.jobTitle) ?: it as TextView).text.toString()
        }
        assertEquals(expected, shown)
        val hidden = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.jobTitle)?.text == "Show the new stock app" }
        assertEquals(View.VISIBLE, hidden.findViewById<View>(R.id.jobComments).visibility)
        assertEquals("hidden until 24h before", hidden.findViewById<TextView>(R.id.jobComments).text.toString())
    }
}
