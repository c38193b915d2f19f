/*
 * Reapplies a view's layout from its own field so that earlier layout changes are discarded.
 */
package app.viewbinding

import android.view.View
import app.drawable.LabelDrawable
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.FormField
import org.json.JSONObject

class ResetLayoutProperty: ViewProperty {
    override val type = PropertyType.RESET_LAYOUT

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // The view must be both a FormField and a LabelDrawable; otherwise the update is skipped.
        if (view !is FormField || view !is LabelDrawable) {
            return
        }

        // When the field has no layout, the view keeps its current one.
        view.field.layout ?. let {
            view.setLayout(it)
        }
    }
}
