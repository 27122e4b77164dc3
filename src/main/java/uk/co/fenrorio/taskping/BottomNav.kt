package uk.co.fenrorio.taskping

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

/**
 * The bottom tab bar at the foot of the main screens. Each tab navigates to
 * its screen; tapping the active tab is a no-op, and JobListActivity is
 * never finished when navigating away from it.
 */
object BottomNav {
    const val JOBS = "jobs"
    const val CALENDAR = "calendar"
    const val CUSTOMERS = "customers"
    const val SETTINGS = "settings"

    /** [active] is the current screen's tab id (one of the constants above). */
    fun attach(activity: Activity, active: String) {
        tab(activity, R.id.navJobs, JOBS, active) { JobListActivity.intent(activity) }
        tab(activity, R.id.navCalendar, CALENDAR, active) { CalendarActivity.intent(activity) }
        tab(activity, R.id.navCustomers, CUSTOMERS, active) { CustomersActivity.intent(activity) }
        // Remote is never the active tab: it keeps the inactive tint and opens RemoteTab.
        activity.findViewById<TextView>(R.id.navRemote)?.apply {
            // Same colour as the inactive colour in tab(), so Remote looks like any unselected
            // tab.
            setTextColor(0xFF626B77.toInt())
            setOnClickListener { RemoteTab.openCustomers(activity) }
        }
        tab(activity, R.id.navSettings, SETTINGS, active) { Intent(activity, SettingsActivity::class.java) }
        evenLabels(activity)
    }

    /**
     * After layout, sets every tab label to the smallest text size among them
     * and turns autosizing off, so all labels render at one size.
     */
    private fun evenLabels(activity: Activity) {
        val tabs = listOf(
            R.id.navJobs,
            R.id.navCalendar,
            R.id.navCustomers,
            R.id.navRemote,
            R.id.navSettings,
        ).mapNotNull { activity.findViewById<TextView>(it) }
        val first = tabs.firstOrNull() ?: return
        // Deferred until after layout, so autosized labels already hold their fitted textSize.
        first.post {
            // textSize is in pixels, which is why COMPLEX_UNIT_PX is used below.
            val px = tabs.minOf { it.textSize }
            tabs.forEach {
                // Autosizing is switched off first, otherwise it would override the fixed size on
                // the next layout.
                it.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
            }
        }
    }

    private fun tab(
        activity: Activity,
        viewId: Int,
        tabId: String,
        active: String,
        destination: () -> Intent,
    ) {
        // Layouts may leave out a tab, and a missing view is skipped.
        val view = activity.findViewById<TextView>(viewId) ?: return
        val isActive = tabId == active
        view.setTextColor(if (isActive) 0xFFE7EAEE.toInt() else 0xFF626B77.toInt())
        view.setTypeface(null, if (isActive) Typeface.BOLD else Typeface.NORMAL)
        view.setOnClickListener {
            if (isActive) return@setOnClickListener
            activity.startActivity(destination())
            // JobListActivity stays as the stack root while other screens finish. For example,
            // Jobs → Calendar → Customers leaves only Jobs and Customers on the stack.
            if (activity !is JobListActivity) activity.finish()
        }
    }
}
