/*
 * Moves accessibility focus to the view whenever this update arrives.
 */
package app.viewbinding

import android.view.View
import app.format2.ViewAccessibility
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import org.json.JSONObject

class FocusAccessibilityProperty : ViewProperty {
    override val type = PropertyType.FOCUS_ACCESSIBILITY

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // The value and JSON are ignored, so any value triggers the focus request.
        ViewAccessibility.requestAccessibilityFocus(view)
    }
}
