package app.format2

import app.ui.FormField
import com.gardafen.members.sdk.data.Field2
import org.json.JSONArray
import org.json.JSONObject

/**
 * The key by which a field is reported to its controller, and the field's action event states,
 * which live under "actionEventStates" in its field data.
 */
object FieldKey {
    private const val FIELD_DATA_KEY = "field_data"
    private const val ACTION_EVENT_STATES_KEY = "actionEventStates"

    /**
     * Holds the states the field had before its first update, so a reset can bring them back.
     */
    private const val ORIGINAL_ACTION_EVENT_STATES_KEY = "original_action_event_states"

    /**
     * The field's name, or null for a missing field or a field without a name.
     */
    fun fromField(field: Field2?): String? = field?.name?.takeIf { it.isNotEmpty() }

    fun of(field: Field2?): String? = fromField(field)

    /**
     * The field's current value under its key, for an action run on the field's behalf. Empty
     * when the field has no key; the value is null while the field has no view.
     */
    fun getActionValues(field: Field2): HashMap<String, Any?> {
        val values = HashMap<String, Any?>()
        fromField(field)?.let { key ->
            values[key] = (field.view as? FormField)?.fieldValue
        }
        return values
    }

    /**
     * The field's current action event states, or null when it has none.
     */
    fun getActionEventStates(field: Field2): JSONArray? =
        (field.data[FIELD_DATA_KEY] as? JSONObject)?.optJSONArray(ACTION_EVENT_STATES_KEY)

    /**
     * Replaces the field's action event states; null removes them. The states before the first
     * update are kept for [resetActionEventStates].
     */
    fun updateActionEventStates(field: Field2, actionEventStates: JSONArray?) {
        val fieldData = field.data[FIELD_DATA_KEY] as? JSONObject ?: JSONObject().also {
            field.data[FIELD_DATA_KEY] = it
        }
        if (!field.data.containsKey(ORIGINAL_ACTION_EVENT_STATES_KEY)) {
            field.data[ORIGINAL_ACTION_EVENT_STATES_KEY] = fieldData.opt(ACTION_EVENT_STATES_KEY)
        }
        if (actionEventStates == null) {
            fieldData.remove(ACTION_EVENT_STATES_KEY)
        } else {
            fieldData.put(ACTION_EVENT_STATES_KEY, actionEventStates)
        }
    }

    /**
     * Brings back the states the field had before its first update; a field never updated is left
     * as it is.
     */
    fun resetActionEventStates(field: Field2) {
        if (!field.data.containsKey(ORIGINAL_ACTION_EVENT_STATES_KEY)) {
            return
        }
        val original = field.data.remove(ORIGINAL_ACTION_EVENT_STATES_KEY)
        val fieldData = field.data[FIELD_DATA_KEY] as? JSONObject ?: return
        if (original == null) {
            fieldData.remove(ACTION_EVENT_STATES_KEY)
        } else {
            fieldData.put(ACTION_EVENT_STATES_KEY, original)
        }
    }
}
