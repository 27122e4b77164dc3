package uk.co.fenrorio.taskping

import java.net.URI

// Where a helpdesk "remote" button can land, derived from the device's own
// api base url. Anything but clean https, or a url with embedded
// credentials, yields null.
object RemoteLinks {

    /**
     * The helpdesk web app root — the api base path cut at its first "/api/"
     * segment (or a trailing "/api"), with trailing slashes stripped.
     * Query and fragment are dropped.
     */
    fun webRoot(apiBaseUrl: String): String? {
        // Normalise the base the same way SettingsStore does.
        val uri = runCatching { URI(SettingsStore.normaliseBaseUrl(apiBaseUrl)) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() != "https") return null
        // A URL with userinfo (embedded credentials) is rejected outright rather than rebuilt.
        if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) return null

        val path = uri.rawPath.orEmpty()
        // For example, "/desk/api/v1" cuts at 5, giving "/desk". "/desk/api/" also gives "/desk",
        // and a path with no api segment is kept whole.
        val cut = path.indexOf("/api/").takeIf { it >= 0 }
            ?: run {
                val trimmed = path.removeSuffix("/")
                if (trimmed.endsWith("/api")) trimmed.length - "/api".length else trimmed.length
            }
        val base = path.substring(0, cut).trimEnd('/')
        // Rebuild without userinfo: scheme, host, port, and the root path
        // prefix are all that survive.
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://${uri.host.lowercase()}$port$base/"
    }

    /** Full URL to the customers directory, or null if the link can't be formed. */
    fun customers(apiBaseUrl: String): String? {
        return webRoot(apiBaseUrl)?.let { "${it}customers.php" }
    }

    /** Link straight to a specific customer's entry, or the directory when there is none. */
    fun customer(apiBaseUrl: String, customerId: Int): String? {
        // Zero or negative ids fall back to the directory link.
        if (customerId <= 0) return customers(apiBaseUrl)
        return webRoot(apiBaseUrl)?.let { "${it}customers.php?open=$customerId#remote-$customerId" }
    }
}
