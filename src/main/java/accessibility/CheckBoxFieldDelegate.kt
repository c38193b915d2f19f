/*
 * Accessibility delegate for a check field that reports itself as a CheckBox, with "checkbox" as
 * the title and its state voiced from the selected flag of a separate check button view.
 */
package accessibility

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.gardafen.members.sdk.views.CheckFieldView
import kotlin.reflect.KClass

open class CheckBoxFieldDelegate(
    view: CheckFieldView,
    label: TextView,
    private val checkButton: View
) : AccessibleFieldDelegate<CheckFieldView>(view, label) {

    private val checkBoxType: KClass<*> = CheckBox::class

    override val description: String? get() {
        // The state comes from View.isSelected on checkButton, not from a checked property, so
        // whatever toggles the button must keep its selected flag in step.
        val selectState = if (checkButton.isSelected) "selected" else "not selected"

        return selectState.formatString()
    }

    override val contentTitle: String? get() {
        return "checkbox".formatString()
    }

    override fun getStateProvider(): KClass<*> = checkBoxType
}
