/*
 * Checkbox delegate for multi-entry fields; its hint adds a swipe instruction after the inherited
 * double-tap hint, separated by a single space.
 */
package accessibility

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.views.MultiEntryFieldView

class SwipeHintCheckBoxDelegate(
    view: MultiEntryFieldView,
    label: TextView,
    checkButton: View
) : CheckBoxFieldDelegate(view, label, checkButton) {

    override val hint: String? get() {
        return super.hint + " " + "Swipe right for details.".formatString()
    }
}
