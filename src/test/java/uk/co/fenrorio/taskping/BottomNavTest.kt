package uk.co.fenrorio.taskping

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The tab bar on the main screens, and its Remote tab. */
@RunWith(RobolectricTestRunner::class)
class BottomNavTest {

    private val settings = Host.start()

    @Test
    fun eachTabOpensItsScreenAndTheActiveOneDoesNothing() {
        val calendar = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        calendar.findViewById<View>(R.id.navCalendar).performClick()
        assertNull(shadowOf(calendar).nextStartedActivity)
        for ((tab, screen) in listOf(R.id.navJobs to JobListActivity::class.java, R.id.navCustomers to CustomersActivity::class.java,
            R.id.navSettings to SettingsActivity::class.java)) {
            calendar.findViewById<View>(tab).performClick()
            assertEquals(screen.name, shadowOf(calendar).nextStartedActivity.component?.className)
        }
        assertTrue(calendar.isFinishing)

        val jobs = Robolectric.buildActivity(JobListActivity::class.java).setup().get()
        jobs.findViewById<View>(R.id.navCalendar).performClick()
        assertEquals(CalendarActivity::class.java.name, shadowOf(jobs).nextStartedActivity.component?.className)
        assertFalse(jobs.isFinishing)
    }

    @Test
    fun remoteOpensTheHelpDeskCustomersPageOrOnlyWarns() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        screen.findViewById<TextView>(R.id.navRemote).performClick()
        assertEquals("https://localhost/customers.php", shadowOf(screen).nextStartedActivity.dataString)

        settings.helpdeskBaseUrl = "http://localhost/api/index.php"
        screen.findViewById<TextView>(R.id.navRemote).performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("The help desk address in Settings must start with https://", ShadowToast.getTextOfLatestToast())
    }
}
