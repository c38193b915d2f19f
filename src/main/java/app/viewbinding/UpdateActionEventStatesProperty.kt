/*
 * Replaces a FormField's action event states with the "actionEventStates" array from the update
 * JSON.
 */
package app.viewbinding

import android.view.View
import app.format2.FieldKey
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.FormField
import org.json.JSONObject

class UpdateActionEventStatesProperty : ViewProperty {
    override val type = PropertyType.UPDATE_ACTION_EVENT_STATES

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // Needs a FormField view and JSON that has the key; otherwise nothing changes.
        if (view !is FormField || json == null || !json.has("actionEventStates")) {
            return
        }

        // optJSONArray gives null when the key holds something that is not an array, and that null
        // is passed on as it is.
        val actionEventStates = json.optJSONArray("actionEventStates")
        view.field?.apply { FieldKey.updateActionEventStates(this, actionEventStates) }
    }
}
