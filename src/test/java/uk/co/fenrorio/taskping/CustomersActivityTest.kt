package uk.co.fenrorio.taskping

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomersActivityTest {

    @Test
    fun foldsAlikeRecordsAndExpandsToTheirJobs() {
        Host.start()
        val activity = Robolectric.buildActivity(CustomersActivity::class.java).setup().get()
        val rows = activity.findViewById<LinearLayout>(R.id.listRows)
        Host.waitUntil { rows.childCount > 0 && rows.getChildAt(0) !is TextView }
        fun row(i: Int) = rows.getChildAt(i)
        fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

        assertEquals(3, rows.childCount)
        assertEquals("Apex Roofing", text(row(0), R.id.customerName))
        assertEquals("3 jobs · 2 records", text(row(0), R.id.customerMeta))
        assertEquals("3 open", text(row(0), R.id.customerOpen))
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.customerFlag).visibility)

        row(0).performClick()
        Host.waitUntil { row(2).findViewById<View>(R.id.miniTitle) != null }
        assertEquals("Remote · open on the help desk ↗", (row(1) as TextView).text.toString())
        assertEquals(listOf("Till printer offline", "Email on the new laptop", "Show the new stock app"),
            (2..4).map { text(row(it), R.id.miniTitle) })
        row(2).performClick()
        assertEquals(101, shadowOf(activity).nextStartedActivity.getIntExtra("ticket_id", 0))

        // Northgate Dental: its job closed more than 30 days ago waits behind a tap.
        row(rows.childCount - 1).performClick()
        Host.waitUntil { (rows.getChildAt(rows.childCount - 1) as? TextView)?.text?.startsWith("Showing") == true }
        assertEquals("Showing the last 30 days · tap for 1 older", (row(rows.childCount - 1) as TextView).text.toString())
        row(rows.childCount - 1).performClick()
        val old = (0 until rows.childCount).map(::row).single { it.findViewById<TextView>(R.id.miniTitle)?.text == "Old server moved" }
        assertEquals("DONE", text(old, R.id.miniTime))
        assertEquals(null, (0 until rows.childCount).map(::row).firstOrNull { (it as? TextView)?.text?.startsWith("Showing") == true })
    }
}
