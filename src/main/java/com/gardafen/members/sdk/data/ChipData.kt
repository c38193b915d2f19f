/*
 * Builds a ChipData from a JSON object: text fields are read straight from their keys, the
 * "action" and "dismiss_action" objects go through ScreenParser.parseAction, and the selected flag
 * is false when the key is absent.
 */
package com.gardafen.members.sdk.data

import app.ui.ScreenParser
import app.json.JsonDeserializer
import org.json.JSONObject

data class ChipData(
    var title: String? = null,
    var action: Action? = null,
    val optionValue: String? = null,
    var dismissAction: Action? = null,
    val isSelected: Boolean = false,
) {
    companion object Factory : JsonDeserializer<ChipData> {
        /**
         * Positional and named arguments are mixed, so the positional ones depend on ChipData's
         * parameter order and would shift if it changed.
         */
        override fun fromJson(rawData: JSONObject): ChipData =
            ChipData(
                rawData.optString("title"),
                action = ScreenParser.parseAction(rawData.optJSONObject("action")),
                rawData.optString("optionValue"),
                dismissAction = ScreenParser.parseAction(rawData.optJSONObject("dismiss_action")),
                rawData.optBoolean(IS_SELECTED, false)
            )

        private const val TITLE_KEY = "title"
        private const val ACTION_KEY = "action"
        private const val OPTION_VALUE_KEY = "optionValue"
        private const val DISMISS_ACTION_KEY = "dismiss_action"
        private const val IS_SELECTED = "isSelected"
    }
}
