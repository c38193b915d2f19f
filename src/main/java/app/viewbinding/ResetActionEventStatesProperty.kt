/*
 * Resets the action event states of the field behind a FormField view.
 */
package app.viewbinding

import android.view.View
import app.format2.FieldKey
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.FormField
import org.json.JSONObject

class ResetActionEventStatesProperty : ViewProperty {
    override val type = PropertyType.RESET_ACTION_EVENT_STATES

    override fun apply(view: View, value: String?, json: JSONObject?) {
        (view as? FormField)?.apply {
            // Nothing happens for non-FormField views or when the view has no field.
            field?.let { FieldKey.resetActionEventStates(it) }
        }
    }
}
