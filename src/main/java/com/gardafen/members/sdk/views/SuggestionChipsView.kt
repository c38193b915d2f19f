package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.chat.BaseScreen
import app.format2.applyTypography
import app.layout.CaptionTextStyles
import app.layout.FieldLayoutRenderer
import app.palette.ColorName
import app.ui.DimensionUtils
import app.ui.FieldStyles
import app.ui.FormField
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.Field2

/**
 * A scrolling row of suggested answers (chips) under a chat message, read from the field's
 * "options" (see FieldStyles.parseOptions). Tapping a chip selects it and runs its action; the
 * value of the field is the selected chip's option value.
 */
@SuppressLint("ViewConstructor")
class SuggestionChipsView(
    context: Context,
    private val fieldModel: Field2,
    private val controller: BaseScreen?,
) : HorizontalScrollView(context), FormField {

    private val chipRow = LinearLayout(context)
    private val chips = ArrayList<Pair<ChipData, TextView>>()
    private var selectedChip: ChipData? = null

    init {
        fieldModel.view = this
        isHorizontalScrollBarEnabled = false
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        chipRow.orientation = LinearLayout.HORIZONTAL
        // Clipping is off here and on the scroll view, so chips scrolled into the padding set by
        // setChipMargins stay drawn.
        chipRow.clipToPadding = false
        clipToPadding = false
        // The row may be wider than this view, which then scrolls it sideways.
        addView(chipRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val colors = FieldStyles.createColorProvider(context, fieldModel)
        val radius = DimensionUtils.dpToPixels(context, 18f).toFloat()
        val stroke = DimensionUtils.dpToPixels(context, 1f)
        val gap = DimensionUtils.dpToPixels(context, 8f)
        val padH = DimensionUtils.dpToPixels(context, 16f)
        val padV = DimensionUtils.dpToPixels(context, 8f)

        // Chips keep the order of the parsed options.
        for (chip in FieldStyles.parseOptions(fieldModel)) {
            val chipView = TextView(context).apply {
                text = chip.title
                gravity = Gravity.CENTER
                setPadding(padH, padV, padH, padV)
                applyTypography(CaptionTextStyles.captionRegular)
                background = FieldStyles.createSelectorDrawable(
                    radius,
                    stroke,
                    colors.getColor(ColorName.SELECTED_BORDER),
                    colors.getColor(ColorName.SELECTED_BACKGROUND),
                    colors.getColor(ColorName.BORDER),
                    colors.getColor(ColorName.BACKGROUND),
                )
                setTextColor(FieldStyles.createColorStateList(colors.getColor(ColorName.ACTIVE), colors.getColor(ColorName.DEFAULT)))
                isClickable = true
                setOnClickListener { onChipClicked(chip) }
            }
            chipRow.addView(chipView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = gap
            })
            chips.add(chip to chipView)
            // If several options are pre-selected, the last one wins, since markSelected unselects
            // the others. No action runs for a pre-selection.
            if (chip.isSelected) {
                markSelected(chip)
            }
        }
    }

    private fun markSelected(chip: ChipData) {
        selectedChip = chip
        for ((candidate, view) in chips) {
            // Chips are compared by identity, so two equal ChipData entries are still told apart.
            view.isSelected = candidate === chip
        }
    }

    private fun onChipClicked(chip: ChipData) {
        markSelected(chip)
        // The chip is marked first, so the action can already read the new value from the field.
        // With no controller, a tap only selects.
        controller?.onAction(chip.action, fieldModel)
    }

    /**
     * Taps the chip whose title is text (case ignored), e.g. when the user typed or said a
     * suggestion. Returns whether a chip matched.
     */
    fun selectChipByText(text: String): Boolean {
        // Both texts are trimmed and the first match wins. A chip with a null title never matches.
        val match = chips.firstOrNull { (chip, _) -> chip.title?.trim().equals(text.trim(), ignoreCase = true) } ?: return false
        onChipClicked(match.first)
        return true
    }

    /** Space around the chips, in px; the row scrolls under the left and right space. */
    fun setChipMargins(left: Int, top: Int, right: Int, bottom: Int) {
        chipRow.setPadding(left, top, right, bottom)
    }

    override fun getField(): Field2 = fieldModel

    /** The option value of the selected chip, or null when none is selected. */
    override fun getFieldValue(): Any? = selectedChip?.optionValue

    override fun setFieldValue(value: Any?) {
        // A value that is not a String, or that matches no chip, leaves the selection as it is. A
        // match is only marked and its action is not run.
        val wanted = value as? String ?: return
        chips.firstOrNull { (chip, _) -> chip.optionValue == wanted }?.let { markSelected(it.first) }
    }

    companion object {
        /** The field type that gets a SuggestionChipsView. */
        const val TYPE_NAME = "suggestionChips"

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int, controller: BaseScreen?): Boolean {
            val view = SuggestionChipsView(context, field, controller)
            FieldLayoutRenderer.addViewToGroup(view, root, index)
            // Unlike SpinnerFieldView, field padding is applied whatever the root is.
            FieldLayoutRenderer.applyFieldPadding(context, field)
            return true
        }
    }
}
