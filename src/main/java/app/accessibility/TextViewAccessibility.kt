package app.accessibility

import accessibility2.StringAccessibilityDelegate
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.ui.MessageFormatters
import com.gardafen.members.sdk.SdkCore
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

open class TextViewAccessibility @JvmOverloads constructor(
    view: TextView,
    private val isActionable: () -> Boolean = { false }
) : StringAccessibilityDelegate<TextView>(
    view,
    stringResource = MessageFormatters.createFormatter(),
    isTalkBackActivated = { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode }
) {
    override fun dispatchInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.dispatchInfoListeners(host, info)
        if (isActionable()) {
            // This runs after super so the Button class name is applied last, even when the view
            // has no click listeners.
            info.setClassName(Button::class.qualifiedName)
        }
    }

    override val contentTitle: String?
        get() = if (accessibleView.hasOnClickListeners()) {
            "button".formatString()
        } else {
            null
        }

    override val primaryLabel: String?
        get() = if (accessibleView.hasOnClickListeners()) {
            // A null text gives a null label, not an empty string.
            accessibleView.text?.toString()
        } else {
            null
        }

    override val hint: String?
        get() = if (accessibleView.hasOnClickListeners()) {
            "Double tap to activate.".formatString()
        } else {
            null
        }

    companion object
}
