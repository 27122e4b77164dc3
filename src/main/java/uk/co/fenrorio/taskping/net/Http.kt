package uk.co.fenrorio.taskping.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One blocking HTTP round trip over [HttpURLConnection].
 */
object Http {

    /** The status and the body text, read from the error stream for a 4xx or 5xx. */
    data class Response(val status: Int, val text: String)

    /**
     * A non-null [body] is sent as UTF-8 JSON. A transport failure throws [IOException]; an HTTP
     * error status does not.
     */
    @Throws(IOException::class)
    fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        readTimeoutMs: Int = 20_000,
    ): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return Response(status, text)
        } finally {
            connection.disconnect()
        }
    }
}
