package uk.co.fenrorio.taskping

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.Stubs

/** What Android and the user do around the app in a test: the host steps, settings and waiting. */
object Host {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the stand-in servers with fresh data, gives the phone a working Wi-Fi connection and
     * creates WorkManager's startup provider (both of which Robolectric leaves out), allows
     * notifications and points the settings at the helpdesk.
     */
    fun start(): SettingsStore {
        Stubs.start()
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        network.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
        // A phone starts the app in a new process; Robolectric keeps statics from test to test, so
        // the startup and WorkManager singletons bound to an earlier test's application go first.
        listOf(AppInitializer::class.java to "sInstance", Trackers::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        app.contentResolver.acquireContentProviderClient("uk.co.fenrorio.taskping.androidx-startup")?.close()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return SettingsStore(app).apply {
            helpdeskBaseUrl = Stubs.BASE_URL
            helpdeskApiKey = Stubs.HELPDESK_KEY
        }
    }

    /** Runs the main looper until [done] holds, while the app's network calls finish. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** The newest dialog the app opened, once it is showing. */
    fun dialog(): AlertDialog {
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Every view under [view] that is a [T]. */
    inline fun <reified T : View> all(view: View): List<T> = views(view).filterIsInstance<T>()

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts of the visible TextViews under [view], top to bottom. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
