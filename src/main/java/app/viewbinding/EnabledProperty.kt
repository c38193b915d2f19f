/*
 * Enables or disables a view from the update's string value.
 */
package app.viewbinding

import android.view.View
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import org.json.JSONObject

class EnabledProperty : ViewProperty {
    override val type = PropertyType.IS_ENABLED

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // Only "true", in any case, enables the view; null or any other string disables it.
        view.isEnabled = value.toBoolean()
    }
}
