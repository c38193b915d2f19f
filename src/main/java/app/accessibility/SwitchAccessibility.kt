package app.accessibility

import accessibility2.StringAccessibilityDelegate
import app.ui.MessageFormatters
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.views.SwitchView

/**
 * Actionable only while a voice assistant is active and debug mode is off.
 */
class SwitchAccessibility(view: SwitchView) : StringAccessibilityDelegate<SwitchView>(
    view,
    formatter = MessageFormatters.createFormatter(),
    isActionable = { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode }
) {
    // The spoken state follows isChecked at query time, so it stays current after each toggle.
    override val description: String
        get() = if (accessibleView.isChecked) {
            formatString("selected")
        } else {
            formatString("not selected")
        }

    override val contentTitle: String
        get() = formatString("switch")

    override val hint: String?
        get() = formatString("Double tap to toggle")
}
