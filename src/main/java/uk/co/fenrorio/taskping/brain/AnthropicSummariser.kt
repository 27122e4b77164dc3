/*
 * Turns one CapturedMsg into a short job title by asking the Anthropic Messages API for a forced
 * draft_title tool call. titleFor wraps request, which reads the API key and model id from
 * settings on each call, builds the prompt with masked phone numbers, posts it through
 * Http.request and scans the reply for the first tool_use block carrying a non-blank title. A
 * blank key, an error status, a missing content array or no usable title all make request return
 * fallbackTitle itself, while parse and network exceptions are turned into the same fallback by
 * titleFor.
 */
package uk.co.fenrorio.taskping.brain

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import uk.co.fenrorio.taskping.SettingsStore
import uk.co.fenrorio.taskping.net.Http

/**
 * Calls the Anthropic Messages API over plain HTTP and reads the title back as a
 * tool call.
 *
 * Every path that can go wrong (no API key, network failure, bad response)
 * collapses to the deterministic [fallbackTitle], which keeps the card creatable.
 */
class AnthropicSummariser(private val settings: SettingsStore) {

    /**
     * One model round trip. Failures fall back to [fallbackTitle]; cancellation is
     * passed on.
     */
    fun titleFor(msg: CapturedMsg): String = try {
        request(msg)
    } catch (e: IOException) {
        fallbackTitle(msg)
    } catch (e: JSONException) {
        // A response shape that does not match expectation, treated as a failed call.
        fallbackTitle(msg)
    } catch (e: CancellationException) {
        // java.util.concurrent.CancellationException extends IllegalStateException, so this clause
        // must stay above the IllegalStateException one or cancellation would be swallowed into a
        // fallback title.
        throw e
    } catch (e: IllegalStateException) {
        fallbackTitle(msg)
    }

    @Throws(IOException::class, JSONException::class)
    private fun request(msg: CapturedMsg): String {
        val key = settings.anthropicApiKey
        // A blank key skips the network call entirely.
        if (key.isBlank()) return fallbackTitle(msg)

        // Formatted in the device's default time zone, giving weekday, day, short month, year and
        // 24-hour time.
        val received = SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.UK).format(Date(msg.tsMillis))
        // Any source other than "sms" is labelled WhatsApp.
        val sourceLabel = if (msg.source == "sms") "SMS" else "WhatsApp"

        val tool = JSONObject()
            .put("name", "draft_title")
            .put("description", "Record the drafted job title.")
            .put(
                "input_schema",
                JSONObject()
                    .put("type", "object")
                    .put("properties", JSONObject().put("title", JSONObject().put("type", "string")
                        .put("description", "The job title, at most 90 characters.")))
                    .put("required", JSONArray(listOf("title")))
            )

        // tool_choice names draft_title, so the model must answer with that tool call rather than
        // free text, which is what the content scan below relies on.
        val body = JSONObject()
            .put("model", settings.modelId)
            .put("max_tokens", 300)
            .put(
                "system",
                "You turn one incoming customer message into the title of a support job. " +
                    "Write it as a short noun phrase describing the work, not a sentence: " +
                    "\"Meal Deal button on the main screen\", \"Kitchen printer offline\". " +
                    "No customer name (it is shown separately), no quotes, no trailing full stop, " +
                    "at most 90 characters. Call draft_title with it."
            )
            .put(
                "messages", JSONArray().put(
                    JSONObject().put("role", "user").put(
                        "content",
                        "Source: $sourceLabel\n" +
                            "Chat: ${maskPhoneNumber(msg.chat)}\n" +
                            "Sender: ${maskPhoneNumber(msg.sender)}\n" +
                            "Received: $received\n" +
                            "Message:\n${msg.body}"
                    )
                )
            )
            .put("tools", JSONArray().put(tool))
            .put("tool_choice", JSONObject().put("type", "tool").put("name", "draft_title"))

        val response = Http.request(
            method = "POST",
            url = "https://api.anthropic.com/v1/messages",
            headers = mapOf("x-api-key" to key, "anthropic-version" to "2023-06-01"),
            body = body.toString(),
            readTimeoutMs = 60_000
        )
        // Any 4xx or 5xx status falls back without reading the body.
        if (response.status >= 400) return fallbackTitle(msg)

        // A body that is not a JSON object throws JSONException here, which titleFor turns into
        // the fallback.
        val content = JSONObject(response.text).optJSONArray("content") ?: return fallbackTitle(msg)
        for (i in 0 until content.length()) {
            val block = content.optJSONObject(i) ?: continue
            if (block.optString("type") != "tool_use") continue
            // A missing input object or title field yields an empty string rather than null.
            val title = block.optJSONObject("input")?.optString("title")?.trim().orEmpty()
            // The first non-blank title wins; a 250-character title keeps only its first 200
            // characters.
            if (title.isNotBlank()) return title.take(TITLE_LIMIT)
        }
        // Reached when no block held a usable title.
        return fallbackTitle(msg)
    }

    private companion object {
        /** Upper bound applied to a title returned by the model. */
        const val TITLE_LIMIT = 200
    }
}
