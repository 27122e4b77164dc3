/*
 * Represents the outcome of an API call as either a success holding a value or a failure holding a
 * string code, a message and a numeric status. Err.readable turns known codes into short
 * user-facing hints, and returns the raw message for bad_base_url and for any unknown code.
 */
package uk.co.fenrorio.taskping.api

/**
 * Because T is declared out, an Err, typed ApiResult<Nothing>, can be returned wherever any
 * ApiResult<T> is expected.
 */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>

    data class Err(val code: String, val message: String, val status: Int) : ApiResult<Nothing> {
        /** Friendly, field-ready text for the stable error codes. */
        fun readable(): String = when (code) {
            "bad_base_url" -> message
            "no_api_key" -> "No helpdesk API key — set one in settings"
            "unauthorized" -> "Check the API key in settings"
            "forbidden" -> "The API key is not allowed to do that — check its scopes"
            "not_closed" -> "That job is already open — pull down to refresh"
            "already_closed" -> "That job is already closed — pull down to refresh"
            "comment_required" -> "A closing comment is required"
            "reason_required" -> "That job is overdue — a reason is required to extend it"
            "too_many_attempts" -> "Too many attempts — wait a minute and retry"
            "network" -> "No connection to the helpdesk — check Wi-Fi/VPN and the address in settings"
            else -> message
        }
    }
}
