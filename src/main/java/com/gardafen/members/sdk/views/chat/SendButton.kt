/*
 * Image button for sending a message. It starts disabled and recolors itself whenever its enabled
 * state changes. Its accessibility delegate reads the enabled state each time it is asked: an
 * enabled button offers a send hint, and a disabled one announces that typing enables it.
 */
package com.gardafen.members.sdk.views.chat

import accessibility2.StringAccessibilityDelegate
import android.content.Context
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.views.TDImageButton
import app.db.Dimens
import app.db.DrawableIds
import app.ui.MessageFormatters

class SendButton(context: Context, private val enabledColor: Int, private val disabledColor: Int) :
    TDImageButton(context) {

    init {
        setImageResource(DrawableIds.sendIcon)
        // This assignment goes through the setEnabled override, so the disabled color is applied
        // from the start.
        isEnabled = false

        context.resources.getDimensionPixelSize(Dimens.sendButtonPadding).also { padding ->
            setPadding(padding, padding, padding, padding)
        }

        ViewCompat.setAccessibilityDelegate(this, SendButtonAccessibilityHelper(this))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Every enabled change also swaps the color, keeping the look and the state in sync.
        setButtonColor(if (enabled) enabledColor else disabledColor)
    }

    // Custom accessible view for send button
    class SendButtonAccessibilityHelper(view: SendButton) : StringAccessibilityDelegate<SendButton>(
        view,
        MessageFormatters.createFormatter(),
        {
            SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode
        }
    ) {
        override val primaryLabel: String?
            get() = accessibleView.contentDescription?.toString()

        override val contentTitle: String?
            get() = "button".formatString()

        // For any given state, exactly one of hint and secondaryLabel is non-null.
        override val hint: String?
            get() = if (accessibleView.isEnabled) "Double tap to send".formatString() else null

        override val secondaryLabel: String?
            get() = if (!accessibleView.isEnabled) "Disabled. Type message to enable".formatString() else null
    }
}
