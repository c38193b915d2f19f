package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.CtaButton
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * A handler to provide accessibility markers for buttons whose text is described by a separate label.
 */
class LabelButtonAccessibility(
	view: CtaButton,
	field: Field2?,
	private val label: TextView,
) : FieldAccessibility<CtaButton>(view, field) {
	init {
		view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
	}


	override fun getPrimaryLabel(): String? {
		// The field title takes precedence over the label's text.
		var labelText: String? = field?.title ?: label.text?.toString()
		val prefix = field?.params?.run {
			when {
				contains("TDFieldOptionButtonCall") -> formatString("Call number")
				contains("TDFieldOptionButtonFax") -> formatString("Fax number")
				else -> ""
			}
		} ?: ""

		labelText = labelText?.takeIf { it.isNotBlank() }
		// With no call or fax option the result starts with " \n ", for example " \n Submit"; a
		// blank label gives null.
		return labelText?.let { "$prefix \n $it" }
	}

	override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
		super.onInitializeAccessibilityNodeInfo(host, info)
		info.className = Button::class.qualifiedName
	}

	/**
	 * Alert actions are announced as dimmed instead of activatable.
	 */
	override fun getHint(): String? = if (field?.action?.type == "alert") formatString("Dimmed") else formatString("Double tap to activate")

	/**
	 * Disabled buttons are not described.
	 */
	override fun CtaButton.shouldDescribe(): Boolean = isEnabled

	override fun getContentTitle(): String? = formatString("button")

	/**
	 * Returning false lets the event carry on past this delegate after the label has filled it in.
	 */
	override fun dispatchPopulateAccessibilityEvent(host: View?, event: AccessibilityEvent?): Boolean {
		onPopulateAccessibilityEvent(host, event)

		return false
	}

	// The event text comes from the label rather than the button itself
	override fun onPopulateAccessibilityEvent(host: View?, event: AccessibilityEvent?) {
		label.onPopulateAccessibilityEvent(event)
	}
}
