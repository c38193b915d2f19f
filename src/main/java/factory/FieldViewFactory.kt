/*
 * Turns a Field2 description into the FieldContainer view that edits it. createField picks a
 * container class from the field's options and params. It then copies a placeholder into the hint
 * when the container has a text input. createAdditionalValueField builds a plain text Field2 for a
 * free-form extra value.
 */
package factory

import app.chat.BaseScreen
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.form.text.field.container.DateFieldContainer2
import com.gardafen.members.sdk.views.form.text.field.container.DateTimePickerField
import com.gardafen.members.sdk.views.form.text.field.container.DefaultFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.CardNumberFormField
import com.gardafen.members.sdk.views.form.text.field.container.EditableFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContainer2
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldDropDown

object FieldViewFactory {

    fun createField(
            field: Field2,
            mainAct: MainActivity2,
            host: FormFieldView,
            formVC: BaseScreen?
    ): FieldContainer {
        // The hint is applied after construction, so any hint the container sets itself is
        // replaced only when a placeholder exists.
        return createFieldContainer(field, mainAct, host, formVC).apply {
            applyHintText(this, field)
        }
    }

    /**
     * JvmStatic exposes this as a static method to Java callers; a null or empty title falls back
     * to "Please Describe".
     */
    @JvmStatic
    fun createAdditionalValueField(value: String, title: String?): Field2 {
        return Field2().apply {
            name = "additionalValue"
            type = "formTextField"
            this.title = if (title.isNullOrEmpty()) "Please Describe" else title
            this.text = value
        }
    }

    // Picks the container type from the field's options and params; the first match wins.
    private fun createFieldContainer(
            field: Field2,
            context: MainActivity2,
            callback: FormFieldView,
            formVC: BaseScreen?
    ): FieldContainer {
        return when {
            // A non-empty options list wins over every params option, so a field with options and
            // the credit-card option still becomes a dropdown; null params skip all params checks.
            field.options.size > 0 -> TextFieldDropDown(context, callback, formVC, field)
            field.params?.contains("TDFieldOptionDatePicker") == true -> DateTimePickerField(field, context, formVC)
            field.params?.contains("TDFieldOptionCalendarPicker") == true -> DateFieldContainer2(context, callback, formVC, field)
            // Calendar and time pickers share DateFieldContainer2, while the date picker option
            // maps to DateTimePickerField.
            field.params?.contains("TDFieldOptionTimePicker") == true -> DateFieldContainer2(context, callback, formVC, field)
            field.params?.contains("TDFieldOptionAutocomplete") == true -> TextFieldContainer(context, callback, formVC, field)
            field.params?.contains("TDFieldOptionTextArea") == true -> TextFieldContainer2(context, formVC, field, callback)
            field.params?.contains("TDFieldOptionCreditCard") == true -> CardNumberFormField(context, callback, formVC, field)
            else -> DefaultFieldContainer(context, callback, formVC, field)
        }
    }

    private fun applyHintText(field: FieldContainer, tdField: Field2) {
        // Only editable containers have a textInputView; a null placeholder leaves its hint
        // unchanged.
        if (field is EditableFieldContainer) {
            FieldTextHelper.getPlaceholderText(tdField)?.let {
                field.textInputView.hint = it
            }
        }
    }
}
