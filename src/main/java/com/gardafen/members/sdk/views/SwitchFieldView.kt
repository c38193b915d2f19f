package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import accessibility.SwitchFieldDelegate
import com.gardafen.members.sdk.MainActivity
import res.R
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import app.layout.CaptionTextStyles
import app.layout.FieldLayoutRenderer
import app.ui.DimensionUtils
import app.format2.applyTypography

/**
 * SwitchFieldView
 * A simple On/Off switch control subclassing → BaseFieldView
 */
@SuppressLint("ViewConstructor")
class SwitchFieldView(
    mainAct: MainActivity, field: Field2
) : BaseFieldView(mainAct, field) {

    /** Switch control */
    private val switchView: SwitchView

    var checkedChangeListener: SwitchView.OnCheckedChangeListener? = null
        private set

    init {
        // left+right margin
        applyLayoutMargins()

        // override base colors
        addLabel(0xFF565757.toInt())

        if (0 < field.title.length) {
            label.text = field.title
            setLabelFor(label.id)
        }

        switchView = SwitchView(mainAct)
        switchView.id = R.id.cell_switch
        // make not focus'able
        switchView.isFocusable = false
        label.isFocusable = false
        // Outside debug mode the switch is hidden from accessibility and the whole row takes the
        // click, forwarding it to the switch so the row toggles as one control.
        if (!SdkCore.debugMode) {
            switchView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            setLabelFor(switchView.id)
            setOnClickListener {
                // pass the click - delegate over to the switch
                switchView.performClick()
            }
        }

        /** OnCheckedChangeListener */
        switchView.setOnCheckedChangeListener(SwitchView.OnCheckedChangeListener { view, isChecked ->
            // update field text value by associated field option with selected state
            val checkedOrNot = if (isChecked) "Y" else "N"
            // Only the option named after the new state is marked selected.
            for (option in field.options) {
                option.selected = (option.name == checkedOrNot) // boolean
            }
            // The field text becomes the literal Y or N, not an option value.
            field.text = checkedOrNot
            // The outer listener is read at call time, so one set after construction still
            // receives changes.
            checkedChangeListener?.onCheckedChanged(view, isChecked)
        })

        // Initially checked only when the current field text equals the value of the option named
        // Y.
        val value = field.options.find { it.value == field.text && it.name == "Y" }
        // Called after the listener is installed, so a checked start already writes Y into
        // field.text and updates the options.
        switchView.setChecked(value != null)

        val p1: RelativeLayout.LayoutParams = label.layoutParams as RelativeLayout.LayoutParams
        // Keeps the title from running under the switch by ending it at the switch's left edge.
        p1.addRule(RelativeLayout.LEFT_OF, switchView.id) // left edge tethered to switch view
        p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

        // Add to parent using relative alignment...
        val p2 = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addRule(RelativeLayout.CENTER_VERTICAL)
            marginEnd = DimensionUtils.dpToPx(8) // px
        }
        switchView.layoutParams = p2
        addView(switchView)

        addTopDivider()
        addBottomDivider()

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(
            this, SwitchFieldDelegate(this, label, switchView)
        )
    }

    /**
     * setEnabled
     * Updates the base class setEnabled(...)
     * to control the switch view.
     * @param isEnabled
     */
    override fun setEnabled(isEnabled: Boolean) {
        super.setEnabled(isEnabled)
        switchView.isEnabled = isEnabled
    }

    /**
     * setFieldValue
     * Checks the switch when the option with the given value is named "Y".
     */
    override fun setFieldValue(value: Any?) {
        // value arrives as field option value (maps to boolean depending on which is "selected")
        val selOption = field.options.firstOrNull() { it.value == value }
        // An unknown value leaves the switch and field untouched.
        selOption?.let {
            val selected = (selOption.name == "Y")
            switchView.setChecked(selected)
            selOption.selected = selected
            // update field text depending on selection status...
            field.text = selOption.name
        }
    }

    /**
     * getFieldValue
     * Value of the option matching the switch state, or an empty string.
     */
    override fun getFieldValue(): String {
        val trueOrFalse = if (switchView.isChecked) "Y" else "N"
        val selOption = field.options.firstOrNull() { it.name == trueOrFalse }
        // Returns an empty string when no option is named after the current state.
        return selOption?.value ?: ""
    }

    /**
     * clear
     * Does nothing for a switch field.
     */
    override fun clear() {
    }

    override fun applyFont() {
        label.applyTypography(CaptionTextStyles.captionMedium)
    }

    fun isSwitchChecked(): Boolean {
        return switchView.isChecked
    }

    fun setChecked(checked: Boolean) {
        switchView.setChecked(checked)
    }

    fun setOnCheckedChangeListener(listener: SwitchView.OnCheckedChangeListener?) {
        checkedChangeListener = listener
    }

    companion object SwitchFieldFactory {
        var cellTag: String = "cellWithSwitch"
            private set

        fun create(
            context: MainActivity, root: ViewGroup, field: Field2, indexOfNow: Int
        ): Boolean {
            val switchField = SwitchFieldView(context, field)
            FieldLayoutRenderer.helper.apply {
                addViewToGroup(switchField, root, indexOfNow)
                if (root is ConstraintLayout) {
                    applyFieldPadding(context, field)
                }
            }
            return true
        }
    }
}
