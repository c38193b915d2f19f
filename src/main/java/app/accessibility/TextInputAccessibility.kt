/*
 * Describes a form input and treats a field with options or the date-picker option as a drop-down.
 * The description is a caller-set prefix plus an error notice, the selected value or the expected
 * format from the helper text. The hint follows the same states.
 */
package app.accessibility

import android.view.View
import app.format2.localizeDatePattern
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Provides accessibility markers for text input fields.
 *
 * @param field The field with which this view is associated.
 */
class TextInputAccessibility(
	view: FormFieldView,
	field: Field2?,
) : FieldAccessibility<FormFieldView>(view, field, isActionable = { false }) {
	private var prefix = ""


	// The format comes from the trimmed helper text localised as a date pattern; blank helper text
	// or a failed localisation gives null.
	private val expectedFormat: String?
		get() = accessibleView.helperText?.trim()?.takeIf { it.isNotBlank() }?.run { this.localizeDatePattern()?.let { "Expected format %s.".formatString(it) } }


	override val contentTitle: String? get() =
		if (this.field?.options.isNullOrEmpty() && this.field?.params?.contains("TDFieldOptionDatePicker") != true) {
			"field".formatString()
		} else {
			null
		}


	override val primaryLabel: String? get() = this.field?.run {
		title?.takeIf { it.isNotBlank() } ?: text?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() }
	}


	fun setPrefix(value: String) {
		// "Step 1" becomes "Step 1. ", "Done." becomes "Done. ", and blank input clears the
		// prefix.
		prefix = value.trim().run {
			when {
				isEmpty() -> ""
				endsWith(".") -> "$this "
				else -> "$this. "
			}
		}
	}


	override val description: String get() = this.field.run {
		val isDropdown = (this?.options?.isNotEmpty() == true || this?.params?.contains("TDFieldOptionDatePicker") == true)
		val format = expectedFormat ?: ""

		prefix + when {
			// The error branch comes first, so an invalid drop-down reads the format and the
			// invalid notice, not its selection.
			accessibleView.errorView.visibility == View.VISIBLE -> "$format. ${"Invalid entry.".formatString()}"
			isDropdown -> "Dropdown.".formatString() + (accessibleView.text.takeIf { text -> !text.isNullOrBlank() }?.let { " ${"%s selected.".formatString(it)}" } ?: "")
			else -> format
		}
	}


	override val hint: String get() = this.field.run {
		val isDropdown = (this?.options?.isNotEmpty() == true || this?.params?.contains("TDFieldOptionDatePicker") == true)

		(when {
			// A date picker without options that has an error falls through to the drop-down
			// branch.
			accessibleView.errorView.visibility == View.VISIBLE && this?.options?.isNotEmpty() == true -> "Double tap to activate."
			isDropdown ->
				if (accessibleView.text.isNullOrBlank()) {
					"Double tap to activate."
				} else {
					"Double tap to change selection."
				}
			else -> "Swipe right for input."
		}).formatString()
	}
}
