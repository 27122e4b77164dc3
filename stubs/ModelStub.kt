// A plain stand-in for the model API's POST /v1/messages, as brain/AnthropicSummariser calls it:
// it answers the forced draft_title tool call with a title made from the message text of the
// request (its first sentence, without a greeting), not by a model. Not part of the app.
package stubs

object ModelStub {

    private val GREETING = Regex("""^(hi|hello|hey|morning|good (morning|afternoon|evening))\b[^,.!]*[,.!]?\s*""", RegexOption.IGNORE_CASE)

    fun messages(headers: Map<String, String>, body: Map<*, *>?): Pair<Int, Any> {
        if (headers["x-api-key"].isNullOrBlank()) {
            return 401 to mapOf("type" to "error", "error" to mapOf("type" to "authentication_error", "message" to "x-api-key header is required"))
        }
        val prompt = ((body?.get("messages") as? List<*>)?.lastOrNull() as? Map<*, *>)?.get("content") as? String
            ?: return 400 to mapOf("type" to "error", "error" to mapOf("type" to "invalid_request_error", "message" to "messages: a user message is required"))
        val message = prompt.substringAfter("Message:\n").replace(Regex("\\s+"), " ").trim()
        val sentence = message.replace(GREETING, "").split(Regex("(?<=[.!?])\\s")).first().trimEnd('.', '!', '?', ' ')
        val title = sentence.replaceFirstChar { it.uppercase() }.take(90).ifBlank { "Customer message" }
        return 200 to mapOf(
            "type" to "message", "role" to "assistant", "stop_reason" to "tool_use",
            "content" to listOf(mapOf("type" to "tool_use", "id" to "toolu_stub", "name" to "draft_title", "input" to mapOf("title" to title))),
        )
    }
}
