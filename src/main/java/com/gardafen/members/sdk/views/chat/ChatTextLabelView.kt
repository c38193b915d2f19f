package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import app.layout.FieldLayoutRenderer
import app.ui.DimensionUtils
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Centred grey label between chat messages, such as the day delimiter ("TODAY") that
 * app.chat2.DateDelimiters puts before each day's first message. The field's title is the text.
 */
class ChatTextLabelView(context: Context, field: Field2) : FormTextLabelTextView(context, field) {

    init {
        gravity = Gravity.CENTER
        // Both are set: textAlignment takes over from gravity, and setting both keeps the text
        // centred either way.
        textAlignment = TEXT_ALIGNMENT_CENTER
        setTextColor(Color.GRAY)
        // Full width, so the centring spans the whole chat row.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            val margin = DimensionUtils.dpToPixels(context, 8f)
            setMargins(0, margin, 0, margin)
        }
    }

    companion object Factory {
        const val TYPE = "dateDelimiter"

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            // Always reports the field as handled.
            FieldLayoutRenderer.helper.addViewToGroup(ChatTextLabelView(context, field), root, index)
            return true
        }
    }
}
