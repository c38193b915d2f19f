package app.messaging

import app.json.JsonDeserializer
import app.ui.ScreenParser
import com.gardafen.members.sdk.data.Action
import org.json.JSONArray
import org.json.JSONObject

/**
 * A button under a chat message. Colours are colour names; isEnabled is null when the message
 * leaves the state to the button.
 */
data class ChatAction(
    val title: String?,
    val actionText: String?,
    val textColor: String?,
    val actionTextColor: String?,
    val isEnabled: Boolean?,
    val action: Action?,
    val actionEventStates: JSONArray?,
) {
    /**
     * The companion is the deserializer, so ChatAction.Factory is what gets passed where a
     * JsonDeserializer is wanted. An isEnabled key holding JSON null reads as false, not null.
     */
    companion object Factory : JsonDeserializer<ChatAction> {
        /**
         * Every key is optional; missing strings are null.
         */
        override fun fromJson(rawData: JSONObject): ChatAction = ChatAction(
            title = rawData.optStringOrNull("title"),
            actionText = rawData.optStringOrNull("actionText"),
            textColor = rawData.optStringOrNull("textColor"),
            actionTextColor = rawData.optStringOrNull("actionTextColor"),
            isEnabled = if (rawData.has("isEnabled")) rawData.optBoolean("isEnabled") else null,
            action = ScreenParser.parseAction(rawData.optJSONObject("action")),
            actionEventStates = rawData.optJSONArray("actionEventStates"),
        )

        /**
         * Unlike optString, a JSON null gives null instead of the text "null", and a missing key
         * gives null instead of "".
         */
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key) else null
    }
}
