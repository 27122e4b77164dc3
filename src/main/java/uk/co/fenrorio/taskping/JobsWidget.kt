package uk.co.fenrorio.taskping

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/**
 * The home-screen widget: the cached open jobs, least time left first, with add and refresh
 * buttons. It draws from [TicketCache] only; [PollWorker] fills the cache.
 */
class JobsWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) =
        draw(context, manager, appWidgetIds)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_REFRESH) PollWorker.runNow(context) else super.onReceive(context, intent)
    }

    companion object {
        private const val ACTION_REFRESH = "uk.co.fenrorio.taskping.action.WIDGET_REFRESH"
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** Redraws every placed widget from the cache. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, JobsWidget::class.java))
            if (ids.isNotEmpty()) draw(context, manager, ids)
        }

        private fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val cache = TicketCache(context)
            val jobs = cache.tickets().filter { it.status == "open" }.sortedBy { it.secondsRemaining }
            val views = RemoteViews(context.packageName, R.layout.widget_jobs)
            views.setTextViewText(R.id.widgetCounts,
                "${jobs.size} open · ${jobs.count { it.secondsRemaining <= 0 }} overdue")
            views.removeAllViews(R.id.widgetList)
            for (t in jobs) {
                val level = Urgency.level(t)
                val row = RemoteViews(context.packageName, R.layout.widget_row)
                row.setInt(R.id.rowAccent, "setColorFilter", Urgency.accent(level))
                row.setTextViewText(R.id.rowTitle, t.title)
                row.setTextViewText(R.id.rowText, t.customerName)
                row.setTextViewText(R.id.rowTime, Urgency.timeText(t))
                row.setTextColor(R.id.rowTime, Urgency.colour(level))
                row.setOnClickPendingIntent(R.id.widgetRowRoot,
                    PendingIntent.getActivity(context, t.id, TicketActivity.intent(context, t.id), FLAGS))
                views.addView(R.id.widgetList, row)
            }
            views.setViewVisibility(R.id.widgetEmpty, if (jobs.isEmpty()) View.VISIBLE else View.GONE)
            views.setTextViewText(R.id.widgetFooter, if (cache.updatedAtMillis == 0L) "Not loaded yet"
                else "Updated " + Urgency.localTime(Urgency.isoUtc(cache.updatedAtMillis)))
            views.setOnClickPendingIntent(R.id.widgetAdd,
                PendingIntent.getActivity(context, 0, NewJobActivity.intent(context), FLAGS))
            views.setOnClickPendingIntent(R.id.widgetRefresh, PendingIntent.getBroadcast(context, 0,
                Intent(context, JobsWidget::class.java).setAction(ACTION_REFRESH), FLAGS))
            manager.updateAppWidget(ids, views)
        }
    }
}
