package uk.co.fenrorio.taskping.api

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import uk.co.fenrorio.taskping.SettingsStore
import uk.co.fenrorio.taskping.net.Http
import java.io.IOException

/**
 * Typed client for the helpdesk API.
 *
 * Every request carries the `X-API-Key` from [SettingsStore.helpdeskApiKey].
 * Network, HTTP and response errors come back as [ApiResult.Err] instead of
 * being thrown; network failures and unreadable responses are also logged
 * under the tag `HelpdeskClient`.
 */
class HelpdeskClient(private val settings: SettingsStore) {

    /** Ticket counters from `/v1/summary`. */
    fun summary(): ApiResult<Summary> = get("/v1/summary") { json ->
        val counts = json.getJSONObject("summary")
        // Counters absent from `summary` read as 0. A missing `summary` object throws and ends as
        // bad_response.
        Summary(
            open = counts.optInt("open"),
            overdue = counts.optInt("overdue"),
            dueToday = counts.optInt("due_today"),
            doneToday = counts.optInt("done_today"),
        )
    }

    /** Open tickets; hidden ones are included only when [includeHidden] is set. */
    fun openTickets(includeHidden: Boolean = false): ApiResult<List<Ticket>> {
        // This starts with "&" because the path already has `?status=open`, giving
        // "/v1/tickets?status=open&include_hidden=1".
        val suffix = if (includeHidden) "&include_hidden=1" else ""
        return get("/v1/tickets?status=open$suffix") { json ->
            json.optJSONArray("tickets").mapObjects(::parseTicket)
        }
    }

    /** The customer directory. */
    fun customers(): ApiResult<List<Customer>> =
        get("/v1/customers") { json ->
            json.optJSONArray("customers").mapObjects(::parseCustomer)
        }

    /** Tickets of any status for one customer, hidden ones included. */
    fun customerTickets(customerId: Int): ApiResult<List<Ticket>> =
        get("/v1/tickets?status=all&include_hidden=1&customer_id=$customerId") { json ->
            json.optJSONArray("tickets").mapObjects(::parseTicket)
        }

    /**
     * POSTs an extend on one ticket, by a [duration] preset or to an exact
     * [deadlineAt]; a blank [reason] is not sent. Returns the resulting [Ticket].
     */
    fun extendTicket(
        ticketId: Int,
        duration: String? = null,
        deadlineAt: String? = null,
        reason: String? = null,
    ): ApiResult<Ticket> {
        val body = JSONObject()
        // Duration and deadlineAt are independent, so both are sent if both are given. With all
        // three arguments null, the body is an empty object.
        if (duration != null) body.put("duration", duration)
        if (deadlineAt != null) body.put("deadline_at", deadlineAt)
        // A whitespace-only reason is dropped as well as null.
        if (reason != null && reason.isNotBlank()) body.put("reason", reason)
        return post("/v1/tickets/$ticketId/extend", body) { json ->
            parseTicket(json.getJSONObject("ticket"))
        }
    }

    /**
     * POSTs a reopen on one ticket; the deadline fields work as in
     * [extendTicket], with a `48h` duration by default. Returns the resulting [Ticket].
     */
    fun reopenTicket(
        ticketId: Int,
        duration: String? = "48h",
        deadlineAt: String? = null,
        reason: String? = null,
    ): ApiResult<Ticket> {
        val body = JSONObject()
        // Passing null here with no deadlineAt sends an empty body instead of the 48h default.
        if (duration != null) body.put("duration", duration)
        if (deadlineAt != null) body.put("deadline_at", deadlineAt)
        if (reason != null && reason.isNotBlank()) body.put("reason", reason)
        return post("/v1/tickets/$ticketId/reopen", body) { json ->
            parseTicket(json.getJSONObject("ticket"))
        }
    }

    /** Moves one ticket to another customer via [patch]. Returns the moved [Ticket]. */
    fun setTicketCustomer(ticketId: Int, customerId: Int): ApiResult<Ticket> {
        // The PATCH is sent as a POST with a method-override header.
        val body = JSONObject().put("customer_id", customerId)
        return patch("/v1/tickets/$ticketId", body) { json ->
            parseTicket(json.getJSONObject("ticket"))
        }
    }

    /** Renames one customer via [patch]. Returns the renamed [Customer]. */
    fun renameCustomer(customerId: Int, name: String): ApiResult<Customer> {
        val body = JSONObject().put("name", name)
        return patch("/v1/customers/$customerId", body) { json ->
            parseCustomer(json.getJSONObject("customer"))
        }
    }

    /** POSTs a close with a comment. Returns the resulting [Ticket]. */
    fun closeTicket(ticketId: Int, comment: String): ApiResult<Ticket> {
        val body = JSONObject().put("comment", comment)
        return post("/v1/tickets/$ticketId/close", body) { json ->
            parseTicket(json.getJSONObject("ticket"))
        }
    }

    /** One ticket by id. */
    fun ticket(id: Int): ApiResult<Ticket> =
        get("/v1/tickets/$id") { json ->
            parseTicket(json.getJSONObject("ticket"))
        }

    /** POSTs one comment on a ticket. Returns the saved [Comment]. */
    fun addComment(ticketId: Int, body: String): ApiResult<Comment> {
        val payload = JSONObject().put("body", body)
        return post("/v1/tickets/$ticketId/comments", payload) { json ->
            parseComment(json.getJSONObject("comment"))
        }
    }

    /**
     * Matches a customer by [channel] and [identifier]; a non-blank
     * [displayName] is sent along. The result tells whether the customer was
     * created and lists its open tickets.
     */
    fun matchCustomer(channel: String, identifier: String, displayName: String? = null): ApiResult<CustomerMatch> {
        val body = JSONObject().put("channel", channel).put("identifier", identifier)
        // Unlike createTicket, a blank display name is left out here.
        if (!displayName.isNullOrBlank()) body.put("display_name", displayName)
        return post("/v1/customers/match", body) { json ->
            CustomerMatch(
                customer = parseCustomer(json.getJSONObject("customer")),
                created = json.optBoolean("created"),
                openTickets = json.optJSONArray("open_tickets").mapObjects(::parseTicket),
            )
        }
    }

    /**
     * Creates a ticket; each optional field is sent only when given.
     * Returns the created [Ticket].
     */
    fun createTicket(
        jobType: String,
        title: String,
        source: String,
        customerId: Int? = null,
        channel: String? = null,
        identifier: String? = null,
        displayName: String? = null,
        duration: String? = null,
        deadlineAt: String? = null,
        scheduledAt: String? = null,
        location: String? = null,
        message: String? = null,
        receivedAt: String? = null,
    ): ApiResult<Ticket> {
        val body = JSONObject()
            .put("job_type", jobType)
            .put("title", title)
            .put("source", source)
        // Only null leaves a field out, so empty or blank strings are still sent.
        if (customerId != null) body.put("customer_id", customerId)
        if (channel != null) body.put("channel", channel)
        if (identifier != null) body.put("identifier", identifier)
        if (displayName != null) body.put("display_name", displayName)
        if (duration != null) body.put("duration", duration)
        if (deadlineAt != null) body.put("deadline_at", deadlineAt)
        if (scheduledAt != null) body.put("scheduled_at", scheduledAt)
        if (location != null) body.put("location", location)
        if (message != null) body.put("message", message)
        if (receivedAt != null) body.put("received_at", receivedAt)
        return post("/v1/tickets", body) { json ->
            parseTicket(json.getJSONObject("ticket"))
        }
    }

    // ---- HTTP plumbing --------------------------------------------------

    private fun <T> get(path: String, parse: (JSONObject) -> T): ApiResult<T> =
        call("GET", path, null, parse)

    private fun <T> post(path: String, body: JSONObject, parse: (JSONObject) -> T): ApiResult<T> =
        call("POST", path, body, parse)

    /** Sends a POST carrying `X-HTTP-Method-Override: PATCH`. */
    private fun <T> patch(path: String, body: JSONObject, parse: (JSONObject) -> T): ApiResult<T> =
        call("POST", path, body, parse, mapOf("X-HTTP-Method-Override" to "PATCH"))

    /**
     * One round trip: API key header, optional JSON body, and the response
     * mapped to Ok or Err. A body with an `"error"` key is an error even below
     * HTTP 400, and a body that isn't JSON is a `bad_response`. Transport
     * failures come back as Err("network", ...).
     */
    private fun <T> call(
        method: String,
        path: String,
        body: JSONObject?,
        parse: (JSONObject) -> T,
        extraHeaders: Map<String, String> = emptyMap(),
    ): ApiResult<T> {
        val apiKey = settings.helpdeskApiKey
        if (apiKey.isBlank()) {
            // Nothing is sent without a key, so the status is 0.
            return ApiResult.Err("no_api_key", "No helpdesk API key is set.", 0)
        }
        // Refuse non-https base URLs so the API key is never sent in cleartext.
        val baseUrl = settings.helpdeskBaseUrl
        if (!baseUrl.startsWith("https://")) {
            return ApiResult.Err(
                "bad_base_url",
                "The help desk address must start with https:// — fix it in settings",
                0,
            )
        }
        // Every path starts with "/", so a base URL ending in "/" yields "//v1/...".
        val url = baseUrl + path
        // Entries in extraHeaders win over a base header of the same name.
        val headers = mapOf("X-API-Key" to apiKey) + extraHeaders

        // Only IOException is turned into an Err here. Status 0 marks failures where no HTTP
        // response was received.
        val response = try {
            // GET passes a null body.
            Http.request(method, url, headers, body?.toString())
        } catch (e: IOException) {
            // Only the method and path are logged, so the headers carrying the API key never reach
            // the log.
            Log.w(TAG, "$method $path failed: ${e.message}")
            return ApiResult.Err("network", e.message ?: "Network error", 0)
        }

        // The body is parsed before the status is checked, so an error page that isn't JSON is
        // reported as bad_response, not as http_<status>.
        val json = try {
            JSONObject(response.text)
        } catch (e: JSONException) {
            Log.w(TAG, "$method $path returned non-JSON (HTTP ${response.status})")
            return ApiResult.Err("bad_response", "The helpdesk returned an unreadable response (HTTP ${response.status}).", response.status)
        }

        // A body with an `"error"` key is treated as a failure even on a 2xx or 3xx status.
        return if (response.status < 400 && !json.has("error")) {
            // Parsers use getJSONObject for required objects, so a missing one throws
            // JSONException and becomes a bad_response that keeps the real status.
            try {
                ApiResult.Ok(parse(json))
            } catch (e: JSONException) {
                Log.w(TAG, "$method $path: unexpected shape: ${e.message}")
                ApiResult.Err("bad_response", "Unexpected response from the helpdesk.", response.status)
            }
        } else {
            val err = json.optJSONObject("error")
            // A missing or empty `code` falls back to the HTTP status, so a 404 without an error
            // object gives code "http_404" and message "HTTP 404". An `"error"` value that is not
            // an object, such as a plain string, also takes these fallbacks.
            val code = err?.optString("code")?.takeIf { it.isNotEmpty() } ?: "http_${response.status}"
            val message = err?.optString("message")?.takeIf { it.isNotEmpty() } ?: "HTTP ${response.status}"
            ApiResult.Err(code, message, response.status)
        }
    }

    companion object {
        private const val TAG = "HelpdeskClient"
    }
}
