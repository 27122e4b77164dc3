/*
 * Builds a help-desk address from the base URL saved in Settings and shows it in a browser. Both
 * public calls read the settings again on each call and pass the result to open. It warns with a
 * toast when the address is null. Otherwise it prefers a dark-styled Custom Tab and falls back to
 * a browsable VIEW intent. If no app can handle the link, a toast is shown instead of a crash.
 */
package uk.co.fenrorio.taskping

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/** Opens a help-desk screen as a Chrome Custom Tab, falling back to a plain
 *  browser when no Custom Tabs provider is installed. */
object RemoteTab {

    fun openCustomers(activity: Activity) =
        open(activity, RemoteLinks.customers(SettingsStore(activity).helpdeskBaseUrl))

    fun openCustomer(activity: Activity, customerId: Int) =
        open(activity, RemoteLinks.customer(SettingsStore(activity).helpdeskBaseUrl, customerId))

    private fun open(activity: Activity, url: String?) {
        if (url == null) {
            toast(activity, "The help desk address in Settings must start with https://")
            return
        }
        val uri = Uri.parse(url)
        // Passing null gives no preferred package list, so the library picks from the installed
        // providers; a null result sends the link down the plain-browser branch.
        val pkg = CustomTabsClient.getPackageName(activity, null)
        try {
            if (pkg != null) {
                val barColor = CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(0xFF0E1013.toInt()) // dark toolbar
                    .build()
                val intent = CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                    .setDefaultColorSchemeParams(barColor)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .build()
                intent.intent.setPackage(pkg) // open in the found Custom Tabs provider
                intent.launchUrl(activity, uri)
            } else {
                // No Custom Tabs provider: open in a browser.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
                )
            }
        } catch (e: ActivityNotFoundException) {
            // This catch covers both launch paths, so a missing handler in either one ends here.
            toast(activity, "No web browser on this phone to open the help desk")
        }
    }

    /**
     * LENGTH_LONG keeps the longer Settings hint on screen long enough to read.
     */
    private fun toast(activity: Activity, msg: String) =
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
}
