// Starts the stand-ins for the two servers the app talks to, both on https://127.0.0.1:443 with
// the certificate in localhost.p12 (hosts maps localhost and api.anthropic.com here): the helpdesk
// (HelpdeskStub, under any base path, `<base>/v1/...`) and the model API (ModelStub,
// `/v1/messages`). Only the JDK's HttpsServer; not part of the app.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Stubs {

    val DIR = File(System.getProperty("stubs.dir") ?: "stubs")
    const val HELPDESK_KEY = "stub-helpdesk-key"
    const val BASE_URL = "https://localhost/api/index.php"

    private var server: HttpsServer? = null

    /** The helpdesk's data, seeded anew by [reset]. */
    @Volatile
    lateinit var helpdesk: HelpdeskStub
        private set

    /** Starts the servers once per JVM; later calls only reseed the helpdesk. */
    @Synchronized
    fun start() {
        reset()
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        File(DIR, "localhost.p12").inputStream().use { keys.load(it, PASSWORD) }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { answer(it) } }
            executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
    }

    fun reset() {
        helpdesk = HelpdeskStub(HELPDESK_KEY)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        if ("/v1/" !in path) return send(exchange, 404, "text/html", "<html><body><h1>Not Found</h1></body></html>")
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, body) = try {
            val json = if (text.isBlank()) null else Json.parse(text) as? Map<*, *>
                ?: throw HelpdeskStub.Failure(400, "bad_request", "The body must be a JSON object")
            when {
                // Calls to /v1/messages go to ModelStub, which accepts any non-blank x-api-key and
                // ignores the model and tool fields, and builds its title from the last message's
                // text. The real Messages API also rejects an invalid key and requires the
                // anthropic-version header, and a model writes its reply.
                path == "/v1/messages" -> ModelStub.messages(headers, json)
                else -> helpdesk.handle(exchange.requestMethod, path.substringAfter("/v1/"),
                    query(exchange.requestURI.rawQuery), headers, json)
            }
        } catch (e: HelpdeskStub.Failure) {
            e.status to mapOf("error" to mapOf("code" to e.code, "message" to e.message))
        } catch (e: IllegalArgumentException) {
            400 to mapOf("error" to mapOf("code" to "bad_request", "message" to "Unreadable JSON: ${e.message}"))
        }
        send(exchange, status, "application/json", Json.write(body))
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private val PASSWORD = "taskping".toCharArray()
}
