/*
 * Shows or clears the error state of a view that implements ErrorDisplay, based on a strict
 * boolean string.
 */
package app.viewbinding

import android.view.View
import app.format2.isFlagSet
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import app.ui.ErrorDisplay
import org.json.JSONObject

class ErrorStatusProperty: ViewProperty {
    override val type = PropertyType.IS_ERROR_STATUS

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // Views that cannot display errors ignore the update.
        if (view !is ErrorDisplay) return

        // Only the strings "true" / "false" (any case) are accepted
        value ?.lowercase()
              ?.let { it.toBooleanStrictOrNull() }
              ?.let {
                  // The flag is set before the status, and only when the value parsed; "yes" or
                  // null leaves the view untouched.
                  view.apply {
                      isFlagSet = true
                      setErrorStatus(it)
                  }
              }
    }
}
