/*
 * Parses a layout from the update JSON and applies it to a LabelDrawable view.
 */
package app.viewbinding

import android.view.View
import app.drawable.LabelDrawable
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.ScreenParser
import org.json.JSONObject

class UpdateLayoutProperty: ViewProperty {
    override val type = PropertyType.UPDATE_LAYOUT

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // Other view types and missing JSON are ignored.
        if (view !is LabelDrawable || json == null) return

        // When parsing yields no layout, the view keeps its current one.
        val layout = ScreenParser.parseLayout(json, null, null) ?: return
        view.setLayout(layout, true)
    }
}
