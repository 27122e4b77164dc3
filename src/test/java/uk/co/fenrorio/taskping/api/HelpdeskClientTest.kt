/*
 * Drives the helpdesk client against settings edited per test and checks how each kind of failure
 * comes back. A blank key or a plain-http base is refused before anything is sent, and server
 * error objects keep their code, message and status. Non-JSON or wrong-shaped replies become
 * bad_response with the HTTP status, and an unreachable port gives the network message.
 */
package uk.co.fenrorio.taskping.api

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Stubs
import uk.co.fenrorio.taskping.Host
import uk.co.fenrorio.taskping.SettingsStore

/** How every failure of a helpdesk call comes back as an ApiResult.Err. */
@RunWith(RobolectricTestRunner::class)
class HelpdeskClientTest {

    private val settings = Host.start()

    /**
     * Writes through a second store instance, and the client built from settings sees the change,
     * so both share the stored values.
     */
    private fun summaryWith(baseUrl: String, key: String = Stubs.HELPDESK_KEY): ApiResult.Err {
        SettingsStore(Host.app).helpdeskBaseUrl = baseUrl
        SettingsStore(Host.app).helpdeskApiKey = key
        return HelpdeskClient(settings).summary() as ApiResult.Err
    }

    @Test
    fun nothingIsSentWithoutAKeyOrOverPlainHttp() {
        // A key of only a space counts as none, and the result carries status 0.
        assertEquals(ApiResult.Err("no_api_key", "No helpdesk API key is set.", 0), summaryWith("https://localhost/api/index.php", " "))
        val http = summaryWith("http://localhost/api/index.php")
        // readable turns the code into the text shown to the user.
        assertEquals(listOf("bad_base_url", "The help desk address must start with https:// — fix it in settings"), listOf(http.code, http.readable()))
    }

    @Test
    fun theServersErrorObjectIsKept() {
        val missing = HelpdeskClient(settings).ticket(9_999) as ApiResult.Err
        // The server's own code, message and HTTP status pass through unchanged.
        assertEquals(ApiResult.Err("not_found", "No job #9999", 404), missing)
        val closed = HelpdeskClient(settings).reopenTicket(101) as ApiResult.Err
        // Reopening a job that is already open fails, and its readable text suggests a refresh.
        assertEquals("That job is already open — pull down to refresh", closed.readable())
    }

    @Test
    fun unreadableOrWrongShapedAnswersAreBadResponses() {
        // The web server's own 404 page, not the API's JSON.
        assertEquals(listOf("bad_response", "404"), summaryWith("https://localhost/?").let { listOf(it.code, it.status.toString()) })
        // The customers list where the summary was expected: no "summary" object.
        assertEquals(listOf("bad_response", "200"), summaryWith("https://localhost/api/index.php/v1/customers?").let { listOf(it.code, it.status.toString()) })
    }

    @Test
    fun aFailedConnectionIsANetworkError() {
        // Nothing answers on port 1 here, so the call fails to connect and maps to the network
        // message.
        assertEquals("No connection to the helpdesk — check Wi-Fi/VPN and the address in settings",
            summaryWith("https://localhost:1/api").readable())
    }
}
