/*
 * Checks that the jobs widget starts on its empty view, then shows counts and rows drawn from the
 * ticket cache once the helpdesk's open tickets are saved there, and that its add button starts
 * the new-job screen.
 */
package uk.co.fenrorio.taskping

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.fenrorio.taskping.api.ApiResult
import uk.co.fenrorio.taskping.api.HelpdeskClient

@RunWith(RobolectricTestRunner::class)
class JobsWidgetTest {

    @Test
    fun showsTheCachedJobsAndOpensNewJob() {
        val settings = Host.start()
        val widgets = shadowOf(AppWidgetManager.getInstance(Host.app))
        val id = widgets.createWidget(JobsWidget::class.java, R.layout.widget_jobs)
        // Nothing has been cached yet, so the empty view must be showing.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.widgetEmpty).visibility)

        // Nothing updates the widget between this save and the next read, so the test expects the
        // save alone to redraw it; the null is the summary argument.
        TicketCache(Host.app).save((HelpdeskClient(settings).openTickets() as ApiResult.Ok).value, null)
        val view = widgets.getViewFor(id)
        val list = view.findViewById<LinearLayout>(R.id.widgetList)
        assertEquals("6 open · 1 overdue", view.findViewById<TextView>(R.id.widgetCounts).text.toString())
        assertEquals(6, list.childCount)
        assertEquals("Till printer offline", list.getChildAt(0).findViewById<TextView>(R.id.rowTitle).text.toString())
        // The overdue job is row 0, and its countdown keeps hours and zero-padded minutes.
        assertEquals("OVERDUE 3h 00m", list.getChildAt(0).findViewById<TextView>(R.id.rowTime).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.widgetEmpty).visibility)

        // The add button must start the new-job screen on the application context.
        view.findViewById<View>(R.id.widgetAdd).performClick()
        assertEquals(NewJobActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component?.className)
    }
}
