/*
 * Clears user input: an EditText gets empty text and a DropDownView goes back to its first entry.
 */
package app.viewbinding

import android.view.View
import android.widget.EditText
import app.model.ViewPropertyUpdate.PropertyType
import app.properties.ViewProperty
import com.gardafen.members.sdk.views.DropDownView
import org.json.JSONObject

class ClearInputProperty : ViewProperty {
    override val type = PropertyType.CLEAR_INPUT

    override fun apply(view: View, value: String?, json: JSONObject?) {
        // Views of any other type are left unchanged, and the value and JSON are not read.
        when (view) {
            is EditText -> view.setText("")
            is DropDownView -> view.selection = 0
        }
    }
}
