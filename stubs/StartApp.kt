// Stand-in for the phone: the README's start command runs this under Robolectric. It starts the
// server stand-ins, sets the helpdesk address and key through SettingsStore as Settings would,
// launches the manifest's launcher activity, waits for its fetch and prints what the screen shows.
// Not part of the app, and not part of the test run.
package stubs

import android.content.Intent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.fenrorio.taskping.Host
import uk.co.fenrorio.taskping.JobListActivity
import uk.co.fenrorio.taskping.R

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        Host.start()
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClass(Host.app, JobListActivity::class.java)
        val activity = Robolectric.buildActivity(JobListActivity::class.java, launch).setup().get()
        Host.waitUntil { activity.findViewById<View>(R.id.statusLine).visibility == View.GONE }
        println("---- ${launch.component?.className ?: "launcher"} ----")
        Host.texts(activity.window.decorView).forEach(::println)
    }
}
