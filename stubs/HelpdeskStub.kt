// Stand-in for the helpdesk server the app talks to (its /v1 JSON API), written from what
// api/HelpdeskClient.kt sends and what api/Helpdesk.kt reads. In memory, seeded from
// helpdesk-seed.json with deadlines relative to the moment of seeding. Not part of the app.
package stubs

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class HelpdeskStub(private val apiKey: String, seed: File = File(Stubs.DIR, "helpdesk-seed.json")) {

    /** A failure that the API answers as `{"error":{"code","message"}}`. */
    class Failure(val status: Int, val code: String, message: String) : Exception(message)

    class Customer(val id: Int, var name: String, val channel: String?, val identifier: String?, val needsReview: Boolean)

    class Comment(val id: Int, val kind: String, val authorType: String, val authorLabel: String?, val body: String, val createdAt: Instant)

    class Ticket(
        val id: Int, var customerId: Int, val jobType: String, val title: String, var status: String,
        val location: String?, val receivedAt: Instant, var deadlineAt: Instant, val scheduledAt: Instant?,
        val comments: MutableList<Comment> = mutableListOf(), var closedAt: Instant? = null,
    )

    private val customers = mutableListOf<Customer>()
    private val tickets = mutableListOf<Ticket>()
    private var nextId = 1000

    init {
        val now = Instant.now()
        fun at(data: Map<*, *>, key: String): Instant? =
            (data[key] as Number?)?.let { now.plusSeconds((it.toDouble() * 3600).toLong()) }
        val root = Json.parse(seed.readText()) as Map<*, *>
        for (c in root["customers"] as List<*>) {
            c as Map<*, *>
            customers += Customer((c["id"] as Long).toInt(), c["name"] as String, c["channel"] as String?,
                c["identifier"] as String?, c["needs_review"] == true)
        }
        for (t in root["tickets"] as List<*>) {
            t as Map<*, *>
            val deadline = at(t, "deadline_in_hours")!!
            tickets += Ticket((t["id"] as Long).toInt(), (t["customer_id"] as Long).toInt(), t["job_type"] as String,
                t["title"] as String, t["status"] as String? ?: "open", t["location"] as String?,
                at(t, "received_in_hours") ?: now.minus(1, ChronoUnit.HOURS), deadline,
                if (t["scheduled"] == true) deadline else null)
            if (t["status"] == "done") tickets.last().closedAt = deadline
            for (c in t["comments"] as List<*>? ?: emptyList<Any>()) {
                c as Map<*, *>
                tickets.last().comments += Comment(nextId++, c["kind"] as String, c["author_type"] as String,
                    c["author_label"] as String?, c["body"] as String, at(c, "in_hours") ?: now)
            }
        }
    }

    /** Answers one call: [path] is what follows `/v1/`, [body] the parsed JSON or null. */
    @Synchronized
    fun handle(method: String, path: String, query: Map<String, String>, headers: Map<String, String>, body: Map<*, *>?): Pair<Int, Any> {
        if (headers["x-api-key"] != apiKey) throw Failure(401, "unauthorized", "Missing or wrong API key")
        val verb = if (method == "POST") headers["x-http-method-override"]?.uppercase() ?: "POST" else method
        val parts = path.trim('/').split('/')
        val input = body ?: emptyMap<String, Any?>()
        fun id() = parts[1].toIntOrNull() ?: throw Failure(404, "not_found", "No such record")
        return when {
            verb == "GET" && path == "summary" -> 200 to mapOf("summary" to summary())
            verb == "GET" && path == "tickets" -> 200 to mapOf("tickets" to list(query).map { json(it, false) })
            verb == "GET" && path == "customers" -> 200 to mapOf("customers" to customers.map { json(it) })
            verb == "GET" && parts.size == 2 && parts[0] == "tickets" -> 200 to mapOf("ticket" to json(ticket(id()), true))
            verb == "POST" && path == "tickets" -> 201 to mapOf("ticket" to json(create(input), true))
            verb == "POST" && path == "customers/match" -> 200 to match(input)
            verb == "POST" && parts.size == 3 && parts[0] == "tickets" -> act(ticket(id()), parts[2], input)
            verb == "PATCH" && parts.size == 2 && parts[0] == "tickets" -> {
                val t = ticket(id())
                t.customerId = customer((input["customer_id"] as Number?)?.toInt() ?: -1).id
                200 to mapOf("ticket" to json(t, true))
            }
            verb == "PATCH" && parts.size == 2 && parts[0] == "customers" -> {
                val c = customer(id())
                c.name = text(input, "name") ?: throw Failure(422, "name_required", "A name is required")
                200 to mapOf("customer" to json(c))
            }
            else -> throw Failure(404, "not_found", "No route for $method /v1/$path")
        }
    }

    private fun act(t: Ticket, action: String, input: Map<*, *>): Pair<Int, Any> {
        val now = Instant.now()
        when (action) {
            "comments" -> {
                val body = text(input, "body") ?: throw Failure(422, "body_required", "A comment needs a body")
                val comment = Comment(nextId++, "comment", "engineer", "Engineer", body, now)
                t.comments += comment
                return 201 to mapOf("comment" to json(comment))
            }
            "extend" -> {
                if (t.status == "done") throw Failure(409, "already_closed", "That job is closed")
                val reason = text(input, "reason")
                if (!t.deadlineAt.isAfter(now) && reason == null) throw Failure(422, "reason_required", "An overdue job needs a reason")
                t.deadlineAt = deadline(input, maxOf(now, t.deadlineAt)) ?: throw Failure(422, "deadline_required", "Give a duration or a deadline")
                system(t, "Deadline moved to ${iso(t.deadlineAt)}" + (reason?.let { " · $it" } ?: ""))
            }
            "reopen" -> {
                if (t.status != "done") throw Failure(409, "not_closed", "That job is open")
                t.status = "open"
                t.closedAt = null
                t.deadlineAt = deadline(input, now) ?: now.plus(48, ChronoUnit.HOURS)
                system(t, "Reopened, due ${iso(t.deadlineAt)}" + (text(input, "reason")?.let { " · $it" } ?: ""))
            }
            "close" -> {
                val comment = text(input, "comment") ?: throw Failure(422, "comment_required", "A closing comment is required")
                if (t.status == "done") throw Failure(409, "already_closed", "That job is closed")
                t.status = "done"
                t.closedAt = now
                t.comments += Comment(nextId++, "comment", "engineer", "Engineer", comment, now)
            }
            else -> throw Failure(404, "not_found", "No route for $action")
        }
        return 200 to mapOf("ticket" to json(t, true))
    }

    private fun system(t: Ticket, text: String) {
        t.comments += Comment(nextId++, "system", "system", null, text, Instant.now())
    }

    /** A preset duration counted from [from], or an exact `deadline_at`; null with neither. */
    private fun deadline(input: Map<*, *>, from: Instant): Instant? {
        text(input, "deadline_at")?.let { return parseInstant(it) }
        val hours = when (text(input, "duration") ?: return null) {
            "24h" -> 24L; "48h" -> 48L; "7d" -> 168L
            else -> throw Failure(422, "bad_duration", "Duration must be 24h, 48h or 7d")
        }
        return from.plus(hours, ChronoUnit.HOURS)
    }

    private fun create(input: Map<*, *>): Ticket {
        val title = text(input, "title") ?: throw Failure(422, "title_required", "A job needs a title")
        val customer = (input["customer_id"] as Number?)?.let { customer(it.toInt()) }
            ?: findOrCreate(text(input, "channel"), text(input, "identifier"), text(input, "display_name")).first
        val now = Instant.now()
        val scheduled = text(input, "scheduled_at")?.let(::parseInstant)
        val ticket = Ticket(nextId++, customer.id, text(input, "job_type") ?: "fix", title, "open",
            text(input, "location"), text(input, "received_at")?.let(::parseInstant) ?: now,
            scheduled ?: deadline(input, now) ?: now.plus(48, ChronoUnit.HOURS), scheduled)
        text(input, "message")?.let { ticket.comments += Comment(nextId++, "original", "customer", customer.name, it, ticket.receivedAt) }
        tickets += ticket
        return ticket
    }

    private fun match(input: Map<*, *>): Map<String, Any?> {
        val (customer, created) = findOrCreate(text(input, "channel"), text(input, "identifier"), text(input, "display_name"))
        return mapOf("customer" to json(customer), "created" to created,
            "open_tickets" to tickets.filter { it.customerId == customer.id && it.status == "open" }.map { json(it, false) })
    }

    private fun findOrCreate(channel: String?, identifier: String?, name: String?): Pair<Customer, Boolean> {
        if (channel == null || identifier == null) throw Failure(422, "customer_required", "Give customer_id, or channel and identifier")
        customers.firstOrNull { it.channel == channel && it.identifier == identifier }?.let { return it to false }
        val customer = Customer(nextId++, name ?: identifier, channel, identifier, needsReview = true)
        customers += customer
        return customer to true
    }

    private fun list(query: Map<String, String>): List<Ticket> {
        val status = query["status"] ?: "open"
        val customerId = query["customer_id"]?.toIntOrNull()
        return tickets.filter { t ->
            (status == "all" || t.status == status) &&
                (customerId == null || t.customerId == customerId) &&
                (query["include_hidden"] == "1" || !hidden(t))
        }
    }

    /** As Ticket.isHiddenScheduled in the app: scheduled, and more than a day left. */
    private fun hidden(t: Ticket) = t.scheduledAt != null && secondsLeft(t) > 86_400L

    private fun summary(): Map<String, Int> {
        val open = tickets.filter { it.status == "open" }
        val today = Instant.now().atZone(LONDON).toLocalDate()
        return mapOf(
            "open" to open.size,
            "overdue" to open.count { secondsLeft(it) <= 0 },
            "due_today" to open.count { secondsLeft(it) in 1..86_400L },
            "done_today" to tickets.count { t -> t.closedAt?.atZone(LONDON)?.toLocalDate() == today },
        )
    }

    private fun ticket(id: Int) = tickets.firstOrNull { it.id == id } ?: throw Failure(404, "not_found", "No job #$id")

    private fun customer(id: Int) = customers.firstOrNull { it.id == id } ?: throw Failure(404, "not_found", "No customer #$id")

    private fun secondsLeft(t: Ticket) = Duration.between(Instant.now(), t.deadlineAt).seconds

    private fun json(c: Customer) = mapOf(
        "id" to c.id, "name" to c.name, "needs_review" to c.needsReview,
        "open_count" to tickets.count { it.customerId == c.id && it.status == "open" },
        "total_count" to tickets.count { it.customerId == c.id },
    )

    private fun json(c: Comment) = mapOf(
        "id" to c.id, "kind" to c.kind, "author_type" to c.authorType, "author_label" to c.authorLabel,
        "body" to c.body, "created_at" to iso(c.createdAt),
    )

    private fun json(t: Ticket, withComments: Boolean) = mapOf(
        "id" to t.id, "customer_id" to t.customerId, "customer_name" to customer(t.customerId).name,
        "job_type" to t.jobType, "title" to t.title, "status" to t.status, "location" to t.location,
        "received_at" to iso(t.receivedAt), "deadline_at" to iso(t.deadlineAt), "scheduled_at" to t.scheduledAt?.let(::iso),
        "seconds_remaining" to secondsLeft(t), "is_overdue" to (t.status == "open" && secondsLeft(t) <= 0),
        "comment_count" to t.comments.size,
    ) + if (withComments) mapOf("comments" to t.comments.map { json(it) }) else emptyMap()

    private fun text(input: Map<*, *>, key: String) = (input[key] as? String)?.trim()?.ifEmpty { null }

    private fun parseInstant(text: String): Instant = try {
        Instant.parse(text)
    } catch (e: Exception) {
        throw Failure(422, "bad_date", "Not an ISO-8601 time: $text")
    }

    private fun iso(at: Instant) = at.truncatedTo(ChronoUnit.SECONDS).toString()

    private companion object {
        val LONDON: ZoneId = ZoneId.of("Europe/London")
    }
}
