/*
 * Describes a call-to-action button whose visible text sits in a separate label view. It always
 * reports a Button class and the button word. The label comes from the field title or the label
 * text with an optional call or fax prefix, and event text comes from the label view.
 */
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
	private val labelView: TextView,
) : FieldAccessibility<CtaButton>(view, field) {
	init {
		view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
	}


	override val primaryLabel: String? get() {
		var labelText: String? = this.field?.title ?: labelView.text?.toString()
		val prefix = this.field?.params?.run {
			when {
				contains("TDFieldOptionButtonCall") -> "Call number".formatString()
				contains("TDFieldOptionButtonFax") -> "Fax number".formatString()
				else -> ""
			}
		} ?: ""

		labelText = labelText?.takeIf { it.isNotBlank() }
		// A blank title gives null even when the label has text, since the label is only used when
		// the title is null; with no prefix the result starts with " \n ".
		return labelText?.let { "$prefix \n $it" }
	}

	override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
		super.onInitializeAccessibilityNodeInfo(host, info)
		info.className = Button::class.qualifiedName
	}

	/**
	 * An action of type alert turns the hint into the dimmed notice instead of the activate
	 * prompt.
	 */
	override val hint: String? get() = if (this.field?.action?.type == "alert") "Dimmed".formatString() else "Double tap to activate".formatString()

	override fun CtaButton.shouldDescribe(): Boolean = isEnabled

	override val contentTitle: String? get() = "button".formatString()

	override fun dispatchPopulateAccessibilityEvent(host: View?, event: AccessibilityEvent?): Boolean {
		// The default dispatch is skipped, so only the label's text fills the event; returning
		// false reports that population is not finished.
		onPopulateAccessibilityEvent(host, event)

		return false
	}

	// The event text comes from the label rather than the button itself
	override fun onPopulateAccessibilityEvent(host: View?, event: AccessibilityEvent?) {
		labelView.onPopulateAccessibilityEvent(event)
	}
}
