/*
 * Checks that the ask notification's second action dismisses it and launches WhatsApp's launcher
 * activity, with the package manager primed so that the launch can resolve.
 */
package uk.co.fenrorio.taskping

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.fenrorio.taskping.brain.CapturedMsg

@RunWith(RobolectricTestRunner::class)
class NotificationActionReceiverTest {

    @Test
    fun secondActionClearsTheAskAndOpensWhatsApp() {
        Host.start()
        // Registers a launcher activity for the package so the receiver's launch intent resolves;
        // the component is also added so the started activity can be checked.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp")
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.whatsapp"; name = "com.whatsapp.Main" }
        })
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(ComponentName("com.whatsapp", "com.whatsapp.Main"))
        val manager = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // Posts an ask under id 5150, the id the assertions below look up.
        AskNotifications.show(Host.app, CapturedMsg("whatsapp", "Dan", "Dan", "Router lights are all red", 1L), 5150)

        manager.getNotification(5150).actions[1].actionIntent.send()
        // Runs the broadcast that the pending intent sent before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, manager.getNotification(5150))
        assertEquals("com.whatsapp", shadowOf(Host.app).nextStartedActivity.component?.packageName)
    }
}
