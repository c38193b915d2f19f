/*
 * Applies an accessibility-visibility update to a view: "visible" restores its importance for
 * accessibility and "hide" hides it and its descendants from accessibility services.
 */
package app.viewbinding

import android.view.View
import app.format2.ViewAccessibility
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.DebugLog
import org.json.JSONObject

class AccessibilityVisibilityProperty: ViewProperty {
    override val type = PropertyType.ACCESSIBILITY_VISIBILITY

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // A null value or any other string only logs a warning and leaves the view unchanged.
        when (value) {
            "visible" -> ViewAccessibility.restoreImportantForAccessibility(view)
            "hide" -> ViewAccessibility.markNoHideDescendants(view)
            else -> DebugLog.warn(this, "Unknown accessibility visibility param: $value")
        }
    }
}
