package uk.co.fenrorio.taskping

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import uk.co.fenrorio.taskping.brain.CapturedMsg

/**
 * Per-message notifications for captured messages, plus the intent extras
 * used to carry a [CapturedMsg] to the screen that opens it.
 *
 * The "source" carried in the intent decides which app the second action
 * opens; see [NotificationActionReceiver].
 */
object AskNotifications {

    const val CHANNEL_ID = "taskping.ask"
    private const val GROUP_CAPTURES = "uk.co.fenrorio.taskping.captures"

    /** Shared intent extras for the captured-message intent. */
    private const val EXTRA_CHAT = "chat"
    private const val EXTRA_SENDER = "sender"
    private const val EXTRA_BODY = "body"
    private const val EXTRA_TIMESTAMP = "timestamp"

    /** Source of the captured message — drives which app to open. */
    const val EXTRA_SOURCE = "source"

    /** Notification action sent to [NotificationActionReceiver]. */
    const val ACTION_IGNORE = "uk.co.fenrorio.taskping.action.IGNORE"

    const val EXTRA_NOTIFICATION_ID = "notification_id"

    private const val PREVIEW_LENGTH = 120

    /** Fixed id for the group summary notification. */
    private const val SUMMARY_ID = 424242

    /**
     * Posts the notification for a captured message: title, body preview,
     * a "Ticket" action that opens [ArrivalActivity], and an action that
     * opens the message's source app.
     *
     * @return true if posted; false if POST_NOTIFICATIONS isn't granted.
     */
    fun show(
        context: Context,
        msg: CapturedMsg,
        notificationId: Int,
    ): Boolean {
        // Runs before the permission check, so the channel exists even when nothing is posted.
        // Re-creating an existing channel keeps any importance the user has changed.
        createChannel(context)
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        // The request code is notificationId, so each notification gets its own PendingIntent. A
        // shared code with FLAG_UPDATE_CURRENT would overwrite the extras of earlier
        // notifications.
        val content = PendingIntent.getActivity(
            context,
            notificationId,
            ArrivalActivity.intent(context, msg, notificationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Uses the same request code as the content intent without clashing, because activity and
        // broadcast PendingIntents are kept apart. The receiver reads the id and source from this
        // intent.
        val ignore = PendingIntent.getBroadcast(
            context, notificationId,
            Intent(context, NotificationActionReceiver::class.java)
                .setAction(ACTION_IGNORE)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(EXTRA_SOURCE, msg.source),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_ticket)
            .setContentTitle(msg.chat.ifBlank { msg.sender })
            .setContentText(msg.body.take(PREVIEW_LENGTH))
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg.body.take(PREVIEW_LENGTH)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setGroup(GROUP_CAPTURES)
            .setContentIntent(content)
            .addAction(R.drawable.ic_notif_ticket, "Ticket", content)
            .addAction(
                R.drawable.ic_notif_ticket,
                if (msg.source == "sms") "Open Messages" else "Open WhatsApp",
                ignore,
            )
            .build()

        // notificationId must not equal SUMMARY_ID, or the summary posted next would replace this
        // notification.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
        postGroupSummary(context)
        Log.i("TaskPingNotify", "posted id=$notificationId with content + 2 actions")
        return true
    }

    /**
     * Summary notification so captured messages collapse together in the
     * shade. Tapping it opens JobListActivity. Re-posted on every capture
     * under the same id.
     */
    private fun postGroupSummary(context: Context) {
        // Shares the group key with each message so the shade nests the messages under this
        // summary.
        val summary = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_ticket)
            .setContentTitle("Captured messages")
            .setContentText("Open one to turn it into a job")
            .setGroup(GROUP_CAPTURES)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    SUMMARY_ID,
                    JobListActivity.intent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .build()
        // The fixed id makes each capture replace the one summary instead of adding another.
        NotificationManagerCompat.from(context).notify(SUMMARY_ID, summary)
    }

    private fun createChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Captured messages", NotificationManager.IMPORTANCE_HIGH,
            )
        )
    }

    // --- Intent plumbing shared by producers and consumers ---

    fun putCapturedMsg(intent: Intent, msg: CapturedMsg, notificationId: Int): Intent =
        intent
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            .putExtra(EXTRA_SOURCE, msg.source)
            .putExtra(EXTRA_CHAT, msg.chat)
            .putExtra(EXTRA_SENDER, msg.sender)
            .putExtra(EXTRA_BODY, msg.body)
            .putExtra(EXTRA_TIMESTAMP, msg.tsMillis)

    /**
     * Returns null if any string extra is missing, so intents that did not go through
     * putCapturedMsg are rejected.
     */
    fun capturedMsg(intent: Intent): CapturedMsg? {
        val source = intent.getStringExtra(EXTRA_SOURCE) ?: return null
        val chat = intent.getStringExtra(EXTRA_CHAT) ?: return null
        val sender = intent.getStringExtra(EXTRA_SENDER) ?: return null
        val body = intent.getStringExtra(EXTRA_BODY) ?: return null
        // A missing timestamp reads as 0 rather than causing a null result.
        val ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0L)
        return CapturedMsg(source, chat, sender, body, ts)
    }
}

/**
 * Opens the app a captured message came from: the default SMS app (see
 * [Telephony.Sms.getDefaultSmsPackage]) for "sms", otherwise WhatsApp.
 * Best-effort; logs and returns when no launcher is found.
 */
internal fun openSourceApp(context: Context, source: String) {
    val packageNames = if (source == "sms") {
        // A null default SMS package gives an empty list, which ends in the log-and-return branch.
        listOfNotNull(Telephony.Sms.getDefaultSmsPackage(context))
    } else {
        // WhatsApp Business first, then the regular app; the first one installed wins.
        listOf("com.whatsapp.w4b", "com.whatsapp")
    }
    val launchIntent = packageNames.firstNotNullOfOrNull { context.packageManager.getLaunchIntentForPackage(it) }
    if (launchIntent == null) {
        Log.d("TaskPingNotify", "no launcher for source '$source'")
        return
    }
    // NEW_TASK is required when context is not an Activity, for example a broadcast receiver.
    context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
