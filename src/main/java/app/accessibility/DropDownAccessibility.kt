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
	isActive = { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode },
) {
	// The title is passed as the format argument, so a null title still yields a label.
	override fun getPrimaryLabel(): String? = formatString("Dropdown %s", field.title)
	override fun getSecondaryLabel(): String? = field.text
	// The selected value is read on each call so the description follows the current selection.
	override fun getDescription(): String? = formatString("Value %s", selectedValue())
}
