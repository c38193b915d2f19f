/*
 * Replaces the action of a FormField's field with one parsed from the "action" object in the
 * update JSON.
 */
package app.viewbinding

import android.view.View
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.FormField
import app.ui.ScreenParser
import org.json.JSONObject

class UpdateActionProperty : ViewProperty {
    override val type = PropertyType.UPDATE_ACTION

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // Missing JSON, a missing key or a non-FormField view skips the update entirely.
        if (view !is FormField || json == null || !json.has(FIELD_ACTION_KEY)) {
            return
        }
        view.field ?. apply {
            // When "action" is present but not an object, the field's action is set to null and so
            // cleared.
            action = json.optJSONObject(FIELD_ACTION_KEY) ?.let { ScreenParser.parseAction(it) }
        }
    }

    private companion object {
        private const val FIELD_ACTION_KEY = "action"
    }
}
