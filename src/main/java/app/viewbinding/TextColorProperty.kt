/*
 * Sets the text color of a view's label, converting a color name through ColorUtils with the
 * view's context.
 */
package app.viewbinding

import android.view.View
import android.widget.TextView
import fields.FieldView
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.ColorUtils
import com.gardafen.members.sdk.views.CtaButton
import org.json.JSONObject

class TextColorProperty : ViewProperty {
    override val type = PropertyType.TEXT_COLOR

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // A null or blank color name leaves the color unchanged.
        if (value.isNullOrBlank()) return

        // Picks which TextView gets the color; any other view type yields null, so nothing is
        // applied.
        val label = when(view) {
            is TextView -> view
            is FieldView -> view.labelView
            is CtaButton -> view.label
            else -> null
        }

        label  ?.apply {
            // Without a context, no color is applied.
            view.context?.let { context -> setTextColor(ColorUtils.colorFromName(context, value)) }
        }
    }
}
