/*
 * Speaks a SwitchView as a switch with its selected state and a toggle hint. description reads
 * isChecked on every access. TalkBack counts as active only when the voice assistant is on and the
 * SDK is not in debug mode.
 */
package app.accessibility

import accessibility2.StringAccessibilityDelegate
import app.ui.MessageFormatters
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.views.SwitchView

class SwitchAccessibility(view: SwitchView) : StringAccessibilityDelegate<SwitchView>(
    view,
    stringResource = MessageFormatters.createFormatter(),
    isTalkBackActivated = { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode }
) {
    override val description: String
        get() = if (accessibleView.isChecked) {
            "selected".formatString()
        } else {
            "not selected".formatString()
        }

    override val contentTitle: String
        get() = "switch".formatString()

    override val hint: String?
        get() = "Double tap to toggle".formatString()
}
