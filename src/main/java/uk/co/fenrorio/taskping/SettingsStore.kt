package uk.co.fenrorio.taskping

import android.content.Context
import android.content.SharedPreferences

/**
 * Wraps one private SharedPreferences file; every property reads and writes it directly, so
 * nothing is cached in this object.
 */
class SettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var anthropicApiKey: String
        get() = preferences.getString(KEY_ANTHROPIC_API_KEY, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_ANTHROPIC_API_KEY, value).apply()

    var helpdeskApiKey: String
        get() = preferences.getString(KEY_HELPDESK_API_KEY, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_HELPDESK_API_KEY, value).apply()

    /**
     * Reads are normalised but writes are only trimmed, so a stored "x/y/" reads back as "x/y" and
     * a blank stored value reads back as BASE_URL_DEFAULT.
     */
    var helpdeskBaseUrl: String
        get() = normaliseBaseUrl(preferences.getString(KEY_HELPDESK_BASE_URL, "").orEmpty())
        set(value) = preferences.edit().putString(KEY_HELPDESK_BASE_URL, value.trim()).apply()

    /**
     * MODEL_DEFAULT is used only when the key is absent; a blank value set here is stored and read
     * back blank, unlike in save.
     */
    var modelId: String
        get() = preferences.getString(KEY_MODEL_ID, MODEL_DEFAULT).orEmpty()
        set(value) = preferences.edit().putString(KEY_MODEL_ID, value).apply()

    var includeGroupChats: Boolean
        get() = preferences.getBoolean(KEY_INCLUDE_GROUP_CHATS, false)
        set(value) = preferences.edit().putBoolean(KEY_INCLUDE_GROUP_CHATS, value).apply()

    /**
     * Negative values are clamped on write, so -5 is stored as 0.
     */
    var minimumMessageLength: Int
        get() = preferences.getInt(KEY_MINIMUM_MESSAGE_LENGTH, 0)
        set(value) = preferences.edit().putInt(KEY_MINIMUM_MESSAGE_LENGTH, value.coerceAtLeast(0)).apply()

    var showScheduled: Boolean
        get() = preferences.getBoolean(KEY_SHOW_SCHEDULED, false)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_SCHEDULED, value).apply()

    /**
     * Writes all seven settings in one editor batch with apply, which persists asynchronously,
     * using the same trim and clamp as the setters and also swapping a blank model id for
     * MODEL_DEFAULT.
     */
    fun save(
        anthropicApiKey: String,
        helpdeskApiKey: String,
        helpdeskBaseUrl: String,
        modelId: String,
        includeGroupChats: Boolean,
        minimumMessageLength: Int,
        showScheduled: Boolean,
    ) {
        preferences.edit()
            .putString(KEY_ANTHROPIC_API_KEY, anthropicApiKey)
            .putString(KEY_HELPDESK_API_KEY, helpdeskApiKey)
            .putString(KEY_HELPDESK_BASE_URL, helpdeskBaseUrl.trim())
            .putString(KEY_MODEL_ID, modelId.ifBlank { MODEL_DEFAULT })
            .putBoolean(KEY_INCLUDE_GROUP_CHATS, includeGroupChats)
            .putInt(KEY_MINIMUM_MESSAGE_LENGTH, minimumMessageLength.coerceAtLeast(0))
            .putBoolean(KEY_SHOW_SCHEDULED, showScheduled)
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "taskping.settings"
        private const val KEY_ANTHROPIC_API_KEY = "anthropic_api_key"
        private const val KEY_HELPDESK_API_KEY = "helpdesk_api_key"
        private const val KEY_HELPDESK_BASE_URL = "helpdesk_base_url"
        private const val KEY_MODEL_ID = "model_id"
        private const val KEY_INCLUDE_GROUP_CHATS = "include_group_chats"
        private const val KEY_MINIMUM_MESSAGE_LENGTH = "minimum_message_length"
        private const val KEY_SHOW_SCHEDULED = "show_scheduled"

        const val MODEL_DEFAULT = "claude-haiku-4-5"
        const val BASE_URL_DEFAULT = "https://helpdesk.example/api/index.php"

        /**
         * Trims whitespace, then strips every trailing slash, so " a/b// " becomes "a/b"; input of
         * only spaces and slashes, such as "//", ends up blank and yields BASE_URL_DEFAULT.
         */
        fun normaliseBaseUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd('/')
            return trimmed.ifBlank { BASE_URL_DEFAULT }
        }
    }
}
