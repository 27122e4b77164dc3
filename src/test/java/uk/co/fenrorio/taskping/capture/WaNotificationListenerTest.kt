/*
 * Hands notifications built like WhatsApp's to the notification listener and checks which ones
 * become ask notifications. A message from the other person is asked about and its source
 * notification cleared, while the user's own reply is skipped and left alone. A group chat titled
 * as group and sender is only asked about once group chats are enabled, with the group as the
 * ask's title.
 */
package uk.co.fenrorio.taskping.capture

import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.fenrorio.taskping.Host
import uk.co.fenrorio.taskping.R

@RunWith(RobolectricTestRunner::class)
class WaNotificationListenerTest {

    private val listener = Robolectric.setupService(WaNotificationListener::class.java)
    private val me = Person.Builder().setName("Me").build()
    private val cafe = Person.Builder().setName("Harbour Cafe").build()

    @Before
    fun setUp() {
        Host.start()
    }

    /** Posts [n] as WhatsApp would and hands it to the listener; the asks posted since. */
    private fun post(n: Notification, id: Int): List<Notification> {
        val manager = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // Counts existing notifications, so only those posted by this call are returned.
        val before = manager.allNotifications.size
        // Built as if posted by the WhatsApp package under the given id.
        val sbn = StatusBarNotification("com.whatsapp", "com.whatsapp", id, null, 10_123, 0, 0, n,
            Process.myUserHandle(), System.currentTimeMillis())
        // Registered as active first, so the test can tell afterwards whether the listener cleared
        // it.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        return manager.allNotifications.drop(before)
    }

    private fun whatsApp() = NotificationCompat.Builder(Host.app, "wa").setSmallIcon(R.drawable.ic_notif_ticket)

    @Test
    fun asksForACustomerMessageAndSkipsOwnReplies() {
        val style = NotificationCompat.MessagingStyle(me)
            .addMessage("The kitchen screen is frozen again", 1_000, cafe)
        val asks = post(whatsApp().setStyle(style).build(), 1)
        assertEquals("The kitchen screen is frozen again", asks.first().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The source notification was cleared after the ask.
        assertEquals(0, listener.activeNotifications.size)

        // A null sender marks the message as the user's own, now the latest in the style.
        style.addMessage("On my way to the kitchen screen", 2_000, null as Person?)
        assertEquals(0, post(whatsApp().setStyle(style).build(), 2).size)
        // An own reply gives no ask, and the source notification stays active.
        assertEquals(1, listener.activeNotifications.size)
    }

    @Test
    fun readsGroupAndSenderFromAPlainTitle() {
        val plain = whatsApp().setContentTitle("Site team: Dan").setContentText("Printer on floor two is jammed")
        // A title with a colon reads as group and sender; with group chats not enabled, no ask is
        // posted.
        assertEquals(0, post(plain.build(), 3).size)

        // Enabling group chats makes the same notification produce an ask.
        uk.co.fenrorio.taskping.SettingsStore(Host.app).includeGroupChats = true
        val ask = post(plain.build(), 4).first()
        // The ask is titled with the group name, the part before the colon.
        assertEquals("Site team", ask.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
