/*
 * Sets the text of a TextView from the update value.
 */
package app.viewbinding

import android.view.View
import android.widget.TextView
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import org.json.JSONObject

class TextProperty : ViewProperty {
    override val type = PropertyType.TEXT

    override fun apply(view: View, value: String?, json: JSONObject?) {
        (view as? TextView)?.apply {
            // A null value shows empty text, and views that are not TextViews ignore the update.
            text = value
        }
    }
}
