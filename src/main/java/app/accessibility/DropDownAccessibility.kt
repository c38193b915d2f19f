/*
 * Builds the spoken parts of a drop-down from its field: the title as primary label, the field
 * text as secondary label and the chosen value as description.
 */
package app.accessibility

import accessibility2.StringAccessibilityDelegate
import app.ui.MessageFormatters
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.DropDownView

/**
 * Provide accessibility markers for drop-down fields.
 */
class DropDownAccessibility(
	dropDown: DropDownView,
	private val field: Field2,
	private val selectedValue: () -> String,
) : StringAccessibilityDelegate<DropDownView>(
	dropDown,
	MessageFormatters.createFormatter(),
	isTalkBackActivated = { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode },
) {
	override val primaryLabel: String? get() = "Dropdown %s".formatString(this.field.title)
	override val secondaryLabel: String? get() = this.field.text
	// selectedValue is called on every read, so the description follows the current selection.
	override val description: String? get() = "Value %s".formatString(selectedValue())
}
