package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.palette.ColorManager
import app.palette.ColorName
import app.ui.DimensionUtils
import app.ui.FontFactory
import com.gardafen.members.sdk.data.TextStyle
import app.messaging.ChatAction

/**
 * One action button under a chat message: its title and its action text in one row. A tap on an
 * enabled button hands its action to [onClick]. [actionIndex] is the button's place (from 1) among
 * the message's buttons.
 */
@SuppressLint("ViewConstructor")
class ChatActionView(
    context: Context,
    private val actionIndex: Int,
    private val chatActionData: ChatAction,
    private val colorManager: ColorManager,
    private val onClick: (ChatAction) -> Unit
) : LinearLayout(context) {

    /**
     * Hears which action a message's buttons were tapped with.
     */
    fun interface ActionListener {
        fun onActionClicked(action: ChatAction)
    }

    val titleTextView: TextView = TextView(context)
    val actionTextView: TextView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DimensionUtils.dpToPixels(context, 12f)
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(colorManager.getColor(ColorName.BACKGROUND))

        titleTextView.text = chatActionData.title
        titleTextView.setTextColor(colorManager.getColor(ColorName.TEXT))
        // A blank title is hidden, and the action text then takes the whole row, centred.
        titleTextView.visibility = if (chatActionData.title.isNullOrBlank()) View.GONE else View.VISIBLE
        addView(titleTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        actionTextView.text = chatActionData.actionText
        actionTextView.setTextColor(colorManager.getColor(ColorName.BORDER))
        actionTextView.gravity = if (titleTextView.visibility == View.GONE) Gravity.CENTER else Gravity.END
        addView(
            actionTextView,
            if (titleTextView.visibility == View.GONE) LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            else LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )

        TextStyle.setFont(titleTextView, FontFactory.regularFont())
        TextStyle.setFont(actionTextView, FontFactory.regularFont())

        // The text and the action are kept on the view, so buttons can be matched to actions later.
        tag = Pair(chatActionData.actionText, chatActionData.action)

        // A null isEnabled counts as enabled.
        setActionEnabled(chatActionData.isEnabled ?: true)
        setOnClickListener {
            // Taps are dropped while disabled, including clicks delivered through performClick.
            if (isEnabled) {
                onClick(chatActionData)
            }
        }

        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Read as a button rather than as a layout.
                info.className = Button::class.java.name
                info.setCollectionItemInfo(
                    AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(actionIndex - 1, 1, 0, 1, false)
                )
            }
        })
    }

    fun getChatActionData(): ChatAction = chatActionData

    /**
     * A disabled button is dimmed and ignores taps.
     */
    fun setActionEnabled(enabled: Boolean) {
        isEnabled = enabled
        // Half transparent while disabled.
        alpha = if (enabled) 1f else 0.5f
    }
}
