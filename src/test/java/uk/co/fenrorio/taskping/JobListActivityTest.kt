package uk.co.fenrorio.taskping

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.fenrorio.taskping.api.HelpdeskClient

@RunWith(RobolectricTestRunner::class)
class JobListActivityTest {

    private lateinit var settings: SettingsStore

    @Before
    fun setUp() {
        settings = Host.start()
    }

    @Test
    fun showsOpenJobsByTimeLeftAndOpensThem() {
        val activity = Robolectric.buildActivity(JobListActivity::class.java).setup().get()
        val rows = activity.findViewById<LinearLayout>(R.id.jobRows)
        Host.waitUntil { activity.findViewById<View>(R.id.statusLine).visibility == View.GONE }

        val titles = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.jobTitle).text.toString() }
        assertEquals(listOf(101, 102, 103, 106, 104, 105).map { it.toString() }, titles.map { it.removePrefix("#").substringBefore(' ') })
        assertEquals("1 overdue", activity.findViewById<TextView>(R.id.chipOverdue).text.toString())
        assertEquals("6 open", activity.findViewById<TextView>(R.id.chipOpen).text.toString())
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.jobFlag).visibility)
        assertEquals("2 comments", rows.getChildAt(1).findViewById<TextView>(R.id.jobComments).text.toString())

        rows.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(TicketActivity::class.java.name, opened.component?.className)
        assertEquals(101, opened.getIntExtra("ticket_id", 0))

        // Pulled down past the trigger, the list fetches again.
        HelpdeskClient(settings).closeTicket(105, "Sent the reminders live")
        val scroller = activity.findViewById<PullToRefreshScrollView>(R.id.scroller)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            scroller.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 0f, y, 0))
        }
        Host.waitUntil { rows.childCount == 5 }

        // A tap while a short pull springs back lets the spring carry on to rest.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 240f,
                MotionEvent.ACTION_UP to 240f, MotionEvent.ACTION_DOWN to 240f, MotionEvent.ACTION_UP to 240f)) {
            scroller.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 0f, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0f, scroller.getChildAt(0).translationY)

        assertEquals(1, WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("taskping.poll").get().size)

        activity.findViewById<View>(R.id.addJob).performClick()
        assertEquals(NewJobActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
