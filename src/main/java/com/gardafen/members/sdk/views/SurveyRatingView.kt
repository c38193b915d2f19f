/*
 * Builds a survey rating question as a vertical layout: an optional centred title over a row of
 * equally wide option buttons. Each button is stored with its option in optionViews, so select can
 * restyle every button and write each option's selected flag, leaving at most one option picked.
 * Options already marked selected are applied while building, without notifying. Taps select the
 * option and then call the listener set through setOnRatingSelected, and fieldValue reads the
 * picked option's value.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.format2.applyTypography
import app.layout.CaptionTextStyles
import app.layout.HeadingTextStyles
import app.ui.DimensionUtils
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FieldOption

/**
 * The rating question of a survey: the field's title above one button per option of the field.
 * Picking a button selects its option (and unselects the others); the value is the picked
 * option's value.
 */
@SuppressLint("ViewConstructor")
class SurveyRatingView(context: Context, private val field: Field2) : LinearLayout(context) {

    /**
     * Pairs are kept in the order of field.options. select only restyles what is already in this
     * list.
     */
    private val optionViews = ArrayList<Pair<FieldOption, TextView>>()
    /**
     * Stays null until setOnRatingSelected is called, and select then skips the call.
     */
    private var ratingSelectedListener: (() -> Unit)? = null
    /**
     * select also matches against this option by identity, not equality.
     */
    private var selectedOption: FieldOption? = null

    /** The value of the picked option, or null before one is picked. */
    val fieldValue: String?
        get() = selectedOption?.value

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val margin = DimensionUtils.dpToPixels(context, 16f)

        // A null or empty title adds no view, and the row then keeps its own margins only.
        if (!field.title.isNullOrEmpty()) {
            val title = TextView(context).apply {
                text = field.title
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(0xFF181919.toInt())
                applyTypography(HeadingTextStyles.titleMedium)
            }
            // The title's half bottom margin plus the row's half top margin give one full margin
            // between them. For example, a margin of 32px gives 16px + 16px.
            addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, margin, margin, margin / 2)
            })
        }

        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // A field with no options gives an empty row.
        for (option in field.options) {
            val button = createOptionView(context, option)
            // Zero width with weight 1 splits the row equally. With gap = margin / 4 on each side,
            // neighbouring buttons are margin / 2 apart (a 32px margin gives 8px per side and 16px
            // between buttons).
            row.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                val gap = margin / 4
                setMargins(gap, 0, gap, 0)
            })
            // This must come before select, so that the new button is among the views that select
            // restyles.
            optionViews.add(option to button)
            // If several options arrive selected, the last one wins, because each select clears
            // the earlier ones. notify is false because this is not a user pick.
            if (option.selected) {
                select(option, notify = false)
            }
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(margin, margin / 2, margin, margin)
        })
    }

    private fun createOptionView(context: Context, option: FieldOption): TextView {
        val radius = DimensionUtils.dpToPixels(context, 8f).toFloat()
        val stroke = DimensionUtils.dpToPixels(context, 1f)
        val padding = DimensionUtils.dpToPixels(context, 12f)
        return TextView(context).apply {
            text = option.text
            gravity = Gravity.CENTER
            setPadding(padding / 2, padding, padding / 2, padding)
            applyTypography(CaptionTextStyles.captionMedium)
            background = GradientDrawable().apply {
                cornerRadius = radius
                setStroke(stroke, UNSELECTED_BORDER)
                setColor(UNSELECTED_FILL)
            }
            setTextColor(UNSELECTED_TEXT)
            contentDescription = option.text
            isClickable = true
            // Only user taps pass notify = true.
            setOnClickListener { select(option, notify = true) }
        }
    }

    private fun select(option: FieldOption, notify: Boolean) {
        selectedOption = option
        for ((candidate, view) in optionViews) {
            // Identity comparison: an equal but distinct FieldOption instance would not count as
            // picked.
            val selected = candidate === option
            // The pick is written back onto the field's options, so the field itself records the
            // choice.
            candidate.selected = selected
            view.isSelected = selected
            (view.background as? GradientDrawable)?.apply {
                setColor(if (selected) SELECTED_FILL else UNSELECTED_FILL)
                // A selected button's stroke matches its fill, so its border blends into the fill.
                setStroke(DimensionUtils.dpToPixels(context, 1f), if (selected) SELECTED_FILL else UNSELECTED_BORDER)
            }
            view.setTextColor(if (selected) SELECTED_TEXT else UNSELECTED_TEXT)
        }
        // The listener runs after all buttons are restyled, so it sees the new fieldValue.
        if (notify) {
            ratingSelectedListener?.invoke()
        }
    }

    /** Sets what runs each time the user picks a rating. */
    fun setOnRatingSelected(listener: () -> Unit) {
        ratingSelectedListener = listener
    }

    private companion object {
        val SELECTED_FILL = 0xFF0060FC.toInt()
        val SELECTED_TEXT = 0xFFFFFFFF.toInt()
        val UNSELECTED_FILL = 0xFFFFFFFF.toInt()
        val UNSELECTED_BORDER = 0xFF919393.toInt()
        val UNSELECTED_TEXT = 0xFF181919.toInt()
    }
}
