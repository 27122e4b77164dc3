/*
 * Converts org.json objects into Ticket, Comment and Customer values by their snake_case keys.
 * Text passes through stringOrNull, and fields that may not be null then fall back to an empty
 * string. parseTicket builds its nested comments through mapObjects and parseComment.
 */
package uk.co.fenrorio.taskping.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * isNull is true for a missing key as well as JSON null, so both cases give null, and an empty
 * string gives null too.
 */
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * Only id uses getInt, so a missing or non-numeric id throws, while the other fields default to 0,
 * false, null or an empty list.
 */
fun parseTicket(json: JSONObject): Ticket = Ticket(
    id = json.getInt("id"),
    customerId = json.optInt("customer_id"),
    customerName = json.stringOrNull("customer_name").orEmpty(),
    jobType = json.stringOrNull("job_type").orEmpty(),
    title = json.stringOrNull("title").orEmpty(),
    status = json.stringOrNull("status").orEmpty(),
    location = json.stringOrNull("location"),
    receivedAt = json.stringOrNull("received_at"),
    deadlineAt = json.stringOrNull("deadline_at"),
    scheduledAt = json.stringOrNull("scheduled_at"),
    secondsRemaining = json.optLong("seconds_remaining"),
    isOverdue = json.optBoolean("is_overdue"),
    commentCount = json.optInt("comment_count"),
    comments = json.optJSONArray("comments").mapObjects(::parseComment),
)

fun parseComment(json: JSONObject): Comment = Comment(
    id = json.optInt("id"),
    kind = json.stringOrNull("kind").orEmpty(),
    authorType = json.stringOrNull("author_type").orEmpty(),
    authorLabel = json.stringOrNull("author_label"),
    body = json.stringOrNull("body").orEmpty(),
    createdAt = json.stringOrNull("created_at"),
)

fun parseCustomer(json: JSONObject): Customer = Customer(
    id = json.getInt("id"),
    name = json.stringOrNull("name").orEmpty(),
    needsReview = json.optBoolean("needs_review"),
    openCount = json.optInt("open_count"),
    totalCount = json.optInt("total_count"),
)

/**
 * A null array gives an empty list, and entries that are not objects are skipped, so the result
 * can be shorter than length().
 */
fun <T> JSONArray?.mapObjects(parse: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    for (i in 0 until length()) {
        optJSONObject(i)?.let { out.add(parse(it)) }
    }
    return out
}
