package uk.co.fenrorio.taskping

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * The ask notification's second action: clears that notification and opens the app the message
 * came from.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AskNotifications.ACTION_IGNORE) return
        val id = intent.getIntExtra(AskNotifications.EXTRA_NOTIFICATION_ID, 0)
        NotificationManagerCompat.from(context).cancel(id)
        openSourceApp(context, intent.getStringExtra(AskNotifications.EXTRA_SOURCE).orEmpty())
    }
}
