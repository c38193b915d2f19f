package app.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import accessibility2.StringAccessibilityDelegate
import app.ui.MessageFormatters
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2

/**
 * A base accessibility handler for fields, such as marking actionable fields as buttons.
 *
 * @param isActionable Indicates whether the field should be treated as actionable
 */
open class FieldAccessibility<V : View>(
	view: V,
	protected val field: Field2?,
	protected val isActionable: () -> Boolean = { false },
) : StringAccessibilityDelegate<V>(
	view,
	MessageFormatters.createFormatter(),
	isTalkBackActivated = { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode },
) {
	// Actionable fields are announced as buttons, and heading options mark the node as a heading.
	override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
		super.onInitializeAccessibilityNodeInfo(host, info)

		field?.run {
			// A field counts as actionable if it has an action, a click listener, or the supplied
			// predicate says so.
			if (action != null || clickActionListener != null || isActionable()) {
				info.className = Button::class.qualifiedName
			}

			// Null params are treated as not containing the option.
			if (params?.contains("TDFieldOptionHeading") == true) {
				info.isHeading = true
			}
		}
	}
}
