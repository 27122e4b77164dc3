/*
 * Runs the poll worker twice against the helpdesk. The first run fills the ticket cache, posts one
 * deadline warning per due job and redraws the widget; the second, after all notifications are
 * cleared, must post no warning again.
 */
package uk.co.fenrorio.taskping

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PollWorkerTest {

    @Test
    fun cachesWarnsOnceAndRedrawsTheWidget() {
        Host.start()
        val widgets = shadowOf(AppWidgetManager.getInstance(Host.app))
        val widget = widgets.createWidget(JobsWidget::class.java, R.layout.widget_jobs)
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        val cache = TicketCache(Host.app)
        // Deadline warnings only: a summary may go out too, depending on the hour in London.
        fun warnings() = notifications.allNotifications.map { it.extras.getString("android.title") }
            .filter { it!!.startsWith("Overdue") || it.startsWith("Due soon") }

        PollWorker.runNow(Host.app)
        // The worker finishes asynchronously; a non-zero update stamp and both warnings mark the
        // end of the first poll.
        Host.waitUntil { cache.updatedAtMillis != 0L && warnings().size == 2 }
        assertEquals(6, cache.tickets().size)
        // Summary counts come from the server and need not match the cached list: 7 open against 6
        // cached tickets.
        assertEquals(7, cache.summary()?.open)
        assertEquals(setOf("Overdue: Apex Roofing", "Due soon: Harbour Cafe"), warnings().toSet())
        assertEquals("6 open · 1 overdue", widgets.getViewFor(widget).findViewById<TextView>(R.id.widgetCounts).text.toString())

        Host.app.getSystemService(NotificationManager::class.java).cancelAll()
        val firstPoll = cache.updatedAtMillis
        // Keeps the next save's millisecond stamp from equalling the first, which the wait below
        // relies on.
        Thread.sleep(5)
        PollWorker.runNow(Host.app)
        Host.waitUntil { cache.updatedAtMillis != firstPoll }
        // Warnings go out once per deadline, so a repeat poll with unchanged deadlines posts none.
        assertEquals(0, warnings().size)
    }
}
