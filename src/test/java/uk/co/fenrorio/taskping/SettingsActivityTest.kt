/*
 * Walks the settings screen. The stored base URL is shown, saving writes the typed values to the
 * settings store, and test connection reports the summary or a key error. The two capture status
 * lines then lead to the notification-listener settings screen and to a permission request, and
 * the SMS line turns on once the permissions are granted.
 */
package uk.co.fenrorio.taskping

import android.Manifest
import android.provider.Settings
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun savesTestsTheConnectionAndAsksForCapture() {
        Host.start()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun field(id: Int) = activity.findViewById<EditText>(id)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals(Stubs.BASE_URL, field(R.id.helpdeskBaseUrl).text.toString())

        field(R.id.anthropicApiKey).setText("sk-test")
        // A blank model id is saved as the default, as asserted below.
        field(R.id.modelId).setText("")
        field(R.id.minimumMessageLength).setText("12")
        activity.findViewById<CompoundButton>(R.id.includeGroupChats).isChecked = true
        activity.findViewById<TextView>(R.id.saveSettings).performClick()
        val saved = SettingsStore(Host.app)
        // Show-scheduled was never touched and stays false.
        assertEquals(listOf<Any>("sk-test", SettingsStore.MODEL_DEFAULT, 12, true, false),
            listOf(saved.anthropicApiKey, saved.modelId, saved.minimumMessageLength, saved.includeGroupChats, saved.showScheduled))

        activity.findViewById<TextView>(R.id.testConnection).performClick()
        // The connection test runs asynchronously, so wait for its status text.
        Host.waitUntil { text(R.id.testConnectionStatus).startsWith("Connected") }
        assertEquals("Connected · 7 open, 1 overdue, 3 due today, 0 done today", text(R.id.testConnectionStatus))
        // The test reads the key field directly: an unsaved wrong key is enough to make it fail.
        field(R.id.helpdeskApiKey).setText("wrong-key")
        activity.findViewById<TextView>(R.id.testConnection).performClick()
        Host.waitUntil { text(R.id.testConnectionStatus) == "Check the API key in settings" }

        // Notification access was never granted in this test, so WhatsApp capture is reported off.
        assertEquals("WhatsApp capture is off: allow notification access", text(R.id.notificationListenerStatus))
        activity.findViewById<TextView>(R.id.openNotificationListenerSettings).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        assertEquals("SMS capture is off: allow SMS", text(R.id.smsPermissionStatus))
        activity.findViewById<TextView>(R.id.requestSmsPermission).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // One request asks for all three permissions, in this order.
        assertEquals(listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toList())
        // Only receiving SMS and reading contacts are granted in the shadow, yet the status below
        // turns on.
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
        // Grant results of 0 are PackageManager.PERMISSION_GRANTED; the result callback is invoked
        // directly.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0, 0))
        assertEquals("SMS capture is on", text(R.id.smsPermissionStatus))
    }
}
