/*
 * Shows a field as a horizontally scrolling row of tappable text options, one per FieldOption,
 * added in order. Because of that order, a child's position in optionContainer equals its index in
 * options. A tap and selectByValue both go through selectIndex, which restyles the row, stores the
 * choice and then notifies the listener. update reapplies only the typography. getFieldValue
 * returns the chosen option's value.
 */
package com.gardafen.members.sdk.views

import accessibility2.StringAccessibilityDelegate
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FieldOption
import app.layout.CaptionTextStyles
import app.layout.FieldLayoutRenderer
import app.db.Dimens
import app.ui.DimensionUtils
import app.format2.applyTypography
import app.ui.createSelectedTextColors
import app.ui.createSelectorDrawable
import app.ui.ColorUtils
import app.ui.FormField
import app.ui.MessageFormatters
import kotlin.math.roundToInt

class SegmentedFieldView(context: Context, field: Field2) : HorizontalScrollView(context), FormField {
    private var listener: OnSelectionChangeListener? = null
    private val fieldModel: Field2 = field
    private val optionContainer: LinearLayout
    private val bottomMargin: Int
    private val options: List<FieldOption>
    private var selectedIndex: Int
    private var selectedOption: FieldOption? = null

    init {
        optionContainer = LinearLayout(context)
        // This segmentedSpacing size is used as the field's top margin and as each option's
        // horizontal margin and padding.
        val paddingHorizontalOption = DimensionUtils.getPixelDimension(context, Dimens.segmentedSpacing)
        val fieldParams = fieldModel.params
        // When params contains the skip flag, the model's existing topMargin is left as is rather
        // than overwritten.
        if (fieldParams != null && fieldParams.contains("TDFieldOptionSkipVerticalPadding")) {
            // no-op
        } else {
            fieldModel.topMargin = paddingHorizontalOption
        }
        val params = FrameLayout.LayoutParams(-1, -2)
        val horizontalMargin: Int = if (fieldModel.isFooter()) {
            0
        } else {
            DimensionUtils.getPixelDimension(context, Dimens.fieldHorizontalMargin)
        }
        val padding = fieldModel.padding
        // The top margin is the top padding converted from dp plus the model's topMargin set
        // above.
        params.setMargins(
            horizontalMargin,
            DimensionUtils.dpToPx(padding.top).roundToInt() + fieldModel.topMargin,
            horizontalMargin,
            DimensionUtils.dpToPx(padding.bottom).roundToInt()
        )
        setLayoutParams(params)
        setHorizontalScrollBarEnabled(false)
        // 2 is OVER_SCROLL_NEVER, so the row shows no overscroll glow.
        setOverScrollMode(2)
        // This stays 0 when no option is marked selected, while selectedOption stays null. In that
        // case getFieldValue returns "" until a choice is made.
        selectedIndex = 0
        bottomMargin = DimensionUtils.getPixelDimension(context, Dimens.segmentedBottomMargin)
        val options = fieldModel.options
        this.options = options
        // The segmentedOptionHeight size is passed as the height of each option view.
        val horizontalPaddingOption = DimensionUtils.getPixelDimension(context, Dimens.segmentedOptionHeight)
        options.forEachIndexed { index, option ->
            val binding = option.selected
            val label = option.text
            val textView = createOptionView(horizontalPaddingOption, paddingHorizontalOption, label, binding, index)
            optionContainer.addView(textView)
            // Later selected options overwrite earlier ones. With flags false, true, true, the
            // start index is 2.
            if (binding) {
                selectedIndex = index
                selectedOption = option
            }
        }
        addView(optionContainer)
        fieldModel.view = this
    }

    private fun applyOptionStyle(textView: TextView, isSelected: Boolean, accessibleUpdate: Boolean) {
        val textStyle = if (isSelected) CaptionTextStyles.captionMedium else CaptionTextStyles.captionRegular
        textView.applyTypography(textStyle)
        // Only update passes false. The typography changes, but each view's selected state stays
        // as it was.
        if (accessibleUpdate) {
            textView.setSelected(isSelected)
        }
    }

    private fun updateOptionStyles(selectedIndex: Int, accessibleUpdate: Boolean) {
        // Only TextViews are counted, and the container holds only option views, so index lines up
        // with options.
        optionContainer.children.filterIsInstance<TextView>().forEachIndexed { index, textView ->
            applyOptionStyle(textView, index == selectedIndex, accessibleUpdate)
        }
    }

    private fun createOptionView(height: Int, margin: Int, label: String, binding: Boolean, index: Int): TextView {
        val textView = TextView(getContext())
        val params = FrameLayout.LayoutParams(-2, height)
        params.setMargins(margin, 0, margin, 0)
        textView.setLayoutParams(params)
        textView.setPadding(margin, 0, margin, 0)
        textView.setGravity(Gravity.CENTER)
        textView.setText(label)
        textView.setTextColor(createSelectedTextColors())
        val color1 = ColorUtils.colorFromName(getContext(), fieldModel.color)
        val selectorDrawable = createSelectorDrawable(color1, -1903617)
        textView.setBackground(selectorDrawable)
        applyOptionStyle(textView, binding, true)
        // The click captures this option's index when the view is created.
        textView.setOnClickListener {
            selectIndex(index)
        }
        setupAccessibility(textView)
        return textView
    }

    /**
     * The styles and stored choice are updated before the listener runs, so the listener reads the
     * new value. Choosing the option that is already selected still notifies the listener.
     */
    private fun selectIndex(index: Int) {
        updateOptionStyles(index, true)
        val fieldOption = options[index]
        selectedOption = fieldOption
        selectedIndex = index
        listener?.onSelectionChanged()
    }

    /**
     * Finds the first option whose value equals segmentValue. With values "a", "b", passing "b"
     * selects index 1. With no match, nothing changes and the listener is not called.
     */
    fun selectByValue(segmentValue: String) {
        val iterator = options.iterator()
        var index = 0
        while (true) {
            if (!iterator.hasNext()) {
                index = -1
                break
            } else if (iterator.next().value == segmentValue) {
                break
            } else {
                index++
            }
        }
        if (index != -1) {
            selectIndex(index)
        }
    }

    override fun clear() {
    }

    override fun getField(): Field2 = fieldModel

    override fun getBottomMargin(): Int = bottomMargin

    /**
     * Returns "" when no option has been chosen.
     */
    override fun getFieldValue(): String {
        val fieldOption = selectedOption
        return fieldOption?.value ?: ""
    }

    override fun update() {
        updateOptionStyles(selectedIndex, false)
    }

    override fun setFieldValue(value: Any) {
    }

    private fun setupAccessibility(textView: TextView) {
        ViewCompat.setAccessibilityDelegate(textView, AccessibilityHelper(textView))
    }

    fun setOnSelectionChangeListener(listener: OnSelectionChangeListener) {
        this.listener = listener
    }

    interface OnSelectionChangeListener {
        fun onSelectionChanged()
    }

    /**
     * Reports a clickable option as a Button, gives its text as the label, and adds a tap hint
     * only when it is clickable. Every option gets a click listener, so all of them count as
     * clickable. The condition passed to the parent is true only when a voice assistant is active
     * and debug mode is off.
     */
    private class AccessibilityHelper(textView: TextView) : StringAccessibilityDelegate<TextView>(
        textView,
        MessageFormatters.createFormatter(),
        { SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode }
    ) {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            val view2: TextView = accessibleView
            val className = if (view2.isClickable()) Button::class.qualifiedName else TextView::class.qualifiedName
            info.setClassName(className)
        }

        override val primaryLabel: String? get() {
            return accessibleView.getText()?.toString()
        }

        override val hint: String? get() {
            return if (accessibleView.isClickable()) "Double tap to select.".formatString() else null
        }
    }

    companion object {
        /**
         * Always returns true. Field padding is applied only when root is a ConstraintLayout.
         */
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            val segmentedFieldView = SegmentedFieldView(context, field)
            FieldLayoutRenderer.addViewToGroup(segmentedFieldView, root, index)
            if (root is ConstraintLayout) {
                FieldLayoutRenderer.applyFieldPadding(context, field)
            }
            return true
        }
    }
}
