/*
 * Builds a radio-button group on top of the checkbox group view, with each option shown as a
 * FieldOptionView in radio mode. When one option is selected, the other checked options are
 * unchecked. An onItemSelect event carrying the chosen option's name is dispatched, and an
 * optional listener is told. The field value is read back by scanning the options for the first
 * checked view.
 */
package com.gardafen.members.sdk.views

import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.events.ControllerEvent
import app.format2.FieldKey
import app.layout.FieldLayoutRenderer
import app.screens.ControllerActions
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FieldOption

class FormRadioButtonsField(
    activity: MainActivity,
    controller: ControllerActions,
    field:Field2
) : CheckboxGroupFieldView(activity, field, controller) {

    private var selectionListener: SelectionChangeListener? = null

    /**
     * Gets the currently selected FieldOption
     */
    private fun getSelectedFieldOption(): FieldOption? {
        // Scans in option order, so if several views are checked the first one wins. Returns null
        // when none is checked or no option has a FieldOptionView.
        return field.options.firstOrNull { fieldOption ->
            val view = fieldOption.view
            (view is FieldOptionView) && view.isCheckBoxChecked
        }

    }

    override fun createCheckbox(fo: FieldOption): FieldOptionView {
        return FieldOptionView.create(
            this,
            activity,
            controller,
            fo,
            FieldOptionView.CheckMode.MODE_RADIOBUTTON
        )
    }


    public override fun clearCheckboxErrors(selectedCheckbox: FieldOptionView?) {
        // Keeps at most one option checked: the selected view fires the event, and every other
        // checked view is unchecked.
        field.options.forEach { option ->
            option.view.let { view ->
                if (view is FieldOptionView) {
                    if (view == selectedCheckbox) {
                        val event = ControllerEvent("onItemSelect", option.name)
                        controller.dispatchEvent(event, FieldKey.of(field))
                    } else if (view.isCheckBoxChecked) {
                        view.setChecked(false)
                    }
                }
            }
        }
        // The base handling and the listener run only after the group is back to a single
        // selection.
        super.clearCheckboxErrors(selectedCheckbox)
        selectionListener?.onSelectionChanged()
    }

    override fun getFieldValue(): String? {
        return getSelectedFieldOption()?.value
    }

    override fun isValid(): Boolean {
        // Valid only when a checked option exists and its value is not null.
        return getFieldValue() != null
    }

    fun getSelectedFieldName(): String? {
        return getSelectedFieldOption()?.name
    }

    fun setSelectionChangeListener(selectionChangeListener: SelectionChangeListener) {
        selectionListener = selectionChangeListener
    }

    public companion object Factory {
        val typeName: String
            get() = "formRadioButtons"

        fun create(
            context: MainActivity,
            root: ViewGroup,
            field: Field2,
            index: Int,
            controllerActions: ControllerActions
        ): Boolean {
            val formRadioButton = FormRadioButtonsField(context, controllerActions, field)
            // The view is inserted at the given index rather than appended at the end.
            FieldLayoutRenderer.helper.addViewToGroup(
                formRadioButton,
                root,
                index
            )

            if (root is ConstraintLayout) {
                FieldLayoutRenderer.helper.applyFieldPadding(context, field)
            }
            return true
        }
    }
}
