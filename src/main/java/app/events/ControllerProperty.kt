package app.events

import org.json.JSONObject

/**
 * One property update a screen applies to a field view: which property, its value, and any data
 * that goes with it (for example the pages of a carousel).
 */
class ControllerProperty(val type: Type, val value: String? = null, val data: JSONObject? = null) {

    enum class Type {
        TEXT,
        TEXT_COLOR,
        VISIBILITY,
        ACCESSIBILITY_VISIBILITY,
        FOCUS_ACCESSIBILITY,
        IS_ENABLED,
        IS_SELECTED,
        IS_ERROR_STATUS,
        CLEAR_INPUT,
        IMAGE,
        TINT_COLOR,
        UPDATE_ACTION,
        UPDATE_LAYOUT,
        RESET_LAYOUT,
        UPDATE_ACTION_EVENT_STATES,
        RESET_ACTION_EVENT_STATES,
        UPDATE_CAROUSEL_PAGES;

        companion object {
            /** The type named by a property's "type" string (any case), or null. */
            @JvmStatic
            fun fromString(name: String?): Type? =
                entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
    }

    companion object {
        /** Reads {"type": ..., "value": ..., "data": {...}}; null when the type is unknown. */
        @JvmStatic
        fun fromJson(json: JSONObject?): ControllerProperty? {
            val type = Type.fromString(json?.optString("type")) ?: return null
            val value = if (json!!.has("value") && !json.isNull("value")) json.optString("value") else null
            return ControllerProperty(type, value, json.optJSONObject("data"))
        }
    }
}
