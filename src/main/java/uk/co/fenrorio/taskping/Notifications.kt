package uk.co.fenrorio.taskping

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import uk.co.fenrorio.taskping.api.Ticket

/**
 * The app's own notifications: deadline warnings, the daily summaries, and the outcome of turning
 * a captured message into a job.
 */
object Notifications {

    const val CHANNEL_ID = "taskping.jobs"

    /** A job with four hours or less left, or overdue; a tap opens the job. */
    fun deadlineWarning(context: Context, ticket: Ticket) {
        val title = if (ticket.secondsRemaining <= 0) "Overdue: ${ticket.customerName}"
            else "Due soon: ${ticket.customerName}"
        post(context, "deadline", ticket.id, title, "${ticket.title} · ${Urgency.timeText(ticket)}",
            TicketActivity.intent(context, ticket.id))
    }

    /** The 9:00 or 13:00 summary; a tap opens the job list. */
    fun summary(context: Context, title: String, body: String) =
        post(context, "summary", 0, title, body, JobListActivity.intent(context))

    /** What became of a captured message; a tap opens that job, or the job list without one. */
    fun result(context: Context, text: String, ticketId: Int?) =
        post(context, "result", ticketId ?: 0, "TaskPing", text,
            if (ticketId != null) TicketActivity.intent(context, ticketId) else JobListActivity.intent(context))

    /** The tag keeps these ids apart from the capture notifications' own. */
    private fun post(context: Context, tag: String, id: Int, title: String, text: String, target: Intent) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Jobs", NotificationManager.IMPORTANCE_HIGH)
        )
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_ticket)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, id, target,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            .build()
        NotificationManagerCompat.from(context).notify(tag, id, notification)
    }
}
