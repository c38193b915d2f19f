/*
 * Describes a remove button tied to a form field container. It is announced as a button with the
 * given title, the container's title as secondary label, the container's text as its value and an
 * activation hint.
 */
package app.accessibility

import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormFieldView
import fields.FieldView

class RemoveButtonAccessibility(
    removeButton: FieldView,
    private val formTextFieldContainer: FormFieldView,
    private val removeButtonTitle: String,
    field: Field2
) : FieldAccessibility<FieldView>(removeButton, field) {
    override val contentTitle: String
        get() = "button".formatString()

    override val primaryLabel: String
        get() = removeButtonTitle

    override val secondaryLabel: String?
        get() = formTextFieldContainer.title

    /**
     * Reads the container's text on each access, so the spoken value is the current one.
     */
    override val description: String
        get() = "Value %s".formatString(formTextFieldContainer.text)

    override val hint: String
        get() = "Double tap to activate".formatString()
}
