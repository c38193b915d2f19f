/*
 * Builds a horizontal marker for unread messages: the field's title between two 1dp lines, all
 * drawn in the primary colour. Factory.createField makes the Field2 that describes the marker.
 * Factory.create builds the view for such a field and inserts it into root at index through
 * FieldLayoutRenderer's helper. While building, the view links itself back to the field.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.format2.localize
import app.layout.FieldLayoutRenderer
import app.ui.ColorUtils
import app.ui.DimensionUtils
import app.ui.FontFactory
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle

/**
 * Marker above the first unread message of a room: a line on each side of the field's title
 * ("Unread messages"), in the primary colour.
 */
class UnreadMessageView(context: Context, field: Field2) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val color = ColorUtils.getPrimaryColor(context)
        val lineHeight = DimensionUtils.dpToPixels(context, 1f)
        val gap = DimensionUtils.dpToPixels(context, 8f)

        // Both lines use width 0 with weight 1, so they share the leftover width equally and keep
        // the title centred.
        addView(View(context).apply { setBackgroundColor(color) }, LayoutParams(0, lineHeight, 1f))
        addView(TextView(context).apply {
            text = field.title
            setTextColor(color)
            TextStyle.setFont(this, FontFactory.regularFontSmall())
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(gap, 0, gap, 0)
        })
        addView(View(context).apply { setBackgroundColor(color) }, LayoutParams(0, lineHeight, 1f))

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(gap, gap, gap, gap)
        }
        // Links the field to its view, so code holding the field can reach the marker.
        field.view = this
    }

    companion object Factory {
        const val TYPE = "unreadMessages"

        /**
         * The field a screen adds to show the marker.
         */
        @JvmStatic
        fun createField(): Field2 {
            return Field2().apply {
                type = TYPE
                name = "unreadMessages"
                // localize can return null, and then the English text is used.
                title = "Unread messages".localize() ?: "Unread messages"
            }
        }

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            FieldLayoutRenderer.helper.addViewToGroup(UnreadMessageView(context, field), root, index)
            // Always reports the field as handled.
            return true
        }
    }
}
