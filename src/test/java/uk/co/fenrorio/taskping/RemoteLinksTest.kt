/*
 * Pure checks of the URL helpers: deriving the web root from an API address, building customer
 * links, and normalising the stored base URL.
 */
package uk.co.fenrorio.taskping

import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteLinksTest {

    @Test
    fun webRootCutsTheApiPathAndRefusesAnythingButCleanHttps() {
        // Pairs by position: host case is lowered, an api path and anything after it is cut, port
        // 443 is dropped and a custom port kept, an empty input maps to the root shown, and plain
        // http, user info or a space in the host give null.
        assertEquals(listOf("https://desk.example/help/", "https://desk.example/help/", "https://desk.example:8443/", "https://desk.example/tools/",
            "https://helpdesk.example/", null, null, null),
            listOf("https://Desk.Example/help/api/index.php", "https://desk.example/help/api//", "https://desk.example:8443/api/v1?x=1#y",
                "https://desk.example:443/tools", "", "http://desk.example/api", "https://user:pw@desk.example/api", "https://exa mple/api")
                .map(RemoteLinks::webRoot))
    }

    @Test
    fun customerLinksFallBackToTheDirectory() {
        assertEquals("https://desk.example/customers.php?open=7#remote-7", RemoteLinks.customer("https://desk.example/api", 7))
        // An id of 0 means no customer, so the link opens the directory page without a query or
        // fragment.
        assertEquals("https://desk.example/customers.php", RemoteLinks.customer("https://desk.example/api", 0))
    }

    @Test
    fun baseUrlsLoseSpacesAndTrailingSlashesAndNeverGoBlank() {
        // Surrounding spaces and trailing slashes are cut; blank and slash-only inputs fall back
        // to the default rather than an empty URL.
        assertEquals(listOf("https://a.example/b", "https://a.example", SettingsStore.BASE_URL_DEFAULT, SettingsStore.BASE_URL_DEFAULT),
            listOf(" https://a.example/b// ", "https://a.example/", "   ", "///").map(SettingsStore::normaliseBaseUrl))
    }
}
