/*
 * Presents a form field as a single-choice dropdown built from tdField's options, keeping the
 * chosen index in selectedOption and reporting either that option's value or its text as the field
 * value. The init block builds the arrow and dropdown first, then wires selection, focus and
 * accessibility, then adds the icon, dropdown and status children into the row. A user pick goes
 * from the dropdown's onItemSelected callback to selectedOption, the item-changed and index
 * listeners, the controller and a status reset. Changes made in code go through
 * setDropdownSelection, setInternalValue, setTextValue or the text setter, and each ends in
 * dropDown.setSelection.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import app.accessibility.DropDownAccessibility
import app.chat.BaseScreen
import app.db.Dimens
import app.format2.localizeOrEmpty
import app.ui.AppUtils
import app.ui.DebugLog
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.DropDownView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.IndexListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import factory.FieldIconFactory
import factory.validateFieldContainer
import androidx.core.view.ViewCompat

/**
 * host is the form row that owns the title and error views and receives this field's click
 * listener.
 */
class TextFieldDropDown constructor(mainAct: MainActivity2, private val host: FormFieldView, screen: BaseScreen?, tdField: Field2) :
    BaseTextFieldContainer(tdField, mainAct, screen), DropdownFieldContainer, LoadingFieldView {

    public override var dropDownSelectedListener: IndexListener? = null
    public override var itemChangedListener: FieldContainer.ItemChangedListener? = null

    /**
     * One instance serves both statusContainer (from createDownArrow) and host (from
     * setDropdownSelector), and both forward taps to dropDown.performClick.
     */
    private val clickListener = DropDownClickListener(tdField, this)
    /**
     * -1 means no option chosen, and getShouldReturnDropDownFieldValue checks for it before
     * indexing tdField.options.
     */
    var selectedOption = -1
    /**
     * setDropdownSelector adds each option's text in order, so a position in this list is also an
     * index into tdField.options.
     */
    var dropDownItems = ArrayList<String>()

    public override val statusContainer = FieldIconFactory.createSpacerLayout(mainAct, resources)
    public override val leftIcon = FieldIconFactory.createLinearIcon(context)
    public override val dropDown: DropDownView
    public override val downArrow: ImageView
    override val spinner = FieldIconFactory.createProgressSpinner(context)
    private var loading = false

    /**
     * When params contain the locked or view-only flag, the arrow is hidden and statusContainer
     * gets no click listener, so tapping the icons does nothing; otherwise a tap there opens the
     * dropdown.
     */
    private fun createDownArrow(): ImageView {
        val view = FieldIconFactory.createDecorativeIcon(context)
        val locked = tdField.params?.contains("TDFieldOptionLocked") == true
        val viewOnly = tdField.params?.contains("TDFieldOptionViewOnly") == true

        if (locked || viewOnly) {
            view.visibility = GONE
        } else {
            statusContainer.setOnClickListener(clickListener)
        }
        setLabelFor(view.id)
        return view
    }

    init {

        // dropDown must be assigned before setDropdownSelector runs, because that method sets text
        // and the text setter calls dropDown.setSelection.
        downArrow = createDownArrow()
        dropDown = DropDownView(mainAct, tdField, dropDownItems)
        setDropdownSelector(createSpinnerEventsListener())
        setupDropDownAccessibility()

        // With the title left out of the accessibility tree, the dropdown and its
        // DropDownAccessibility delegate are the node that gets read.
        val title = host.titleView
        if (title != null) {
            title.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        statusContainer.addView(spinner)
        statusContainer.addView(downArrow)
        statusContainer.addView(lockedIcon)

        addStatusIcons(statusContainer)

        // The explicit indices put the icon on the left, the dropdown in the middle and the status
        // icons on the right.
        addView(leftIcon, 0)
        addView(dropDown, 1)
        addView(statusContainer, 2)

        applyViewOnlyStatus()

        validateAsync()

        validateFieldContainer(this, tdField)
    }

    /**
     * The keyboard is hidden on every focus change; losing focus always clears the highlight,
     * while gaining it highlights only outside touch mode.
     */
    private fun handleFocusChange(container: TextFieldDropDown, view: View, hasFocus: Boolean) {
        AppUtils.hideKeyboard(container.mainAct)
        if (!hasFocus) {
            container.setHighlighted(false)
        } else {
            if (!view.isInTouchMode) {
                container.setHighlighted(true)
            }
        }
    }

    /**
     * Only acts while the voice assistant is active; otherwise a host click on these fields does
     * nothing, since this listener replaces clickListener.
     */
    private fun handleClickIntercept(container: TextFieldDropDown, view: View) {
        if (SdkCore.isVoiceAssistantActive()) {
            container.dropDown.performClick()
        }
    }

    private fun setupDropDownAccessibility() {
        // The lambda reads text on each call, so the delegate sees the current selection rather
        // than the one present at construction.
        val accessibility = DropDownAccessibility(dropDown, tdField, selectedValue = fun(): String {
            return text
        })
        ViewCompat.setAccessibilityDelegate(dropDown, accessibility)
    }

    /**
     * getBaseValue returns the option's value only when an option is selected and its value is
     * non-empty. Example: selected option text "Yes", value "Y" gives "Y"; with value "" it falls
     * back to the displayed text.
     */
    private fun getShouldReturnDropDownFieldValue(): Boolean {
        return if (selectedOption != -1 && tdField.options.isNotEmpty() && tdField.options.size >= selectedOption) {
            val value = tdField.options[selectedOption].value.isNotEmpty()
            value
        } else {
            false
        }
    }

    private fun setDropdownSelector(spinnerListener: DropDownView.SpinnerEventsListener) {
        var selectedOptionFound = false // for the case where none of the options declare themselves as selected
        var index = 0
        // If several options are flagged selected, the last one wins, because selectedOption is
        // overwritten on each match.
        while (index < tdField.options.size) {
            val option = tdField.options[index]
            dropDownItems.add(option.text)
            if (option.selected) {
                selectedOptionFound = true
                selectedOption = index
                text = option.text
            }
            index++
        }

        // Examples: three options, none flagged, selects index 0; one option with empty text
        // leaves selectedOption as the loop set it, which is -1 when unflagged; no options leaves
        // -1.
        if (tdField.options.size == 1) {
            // if there is only one option, select that option
            val o1 = tdField.options[0]
            if (o1.text.isNotEmpty()) {
                selectedOption = 0
                text = o1.text
            }
        } else if (tdField.options.size > 1) {
            if (selectedOptionFound == false) {
                // default to first option if no option is already selected
                selectedOption = 0
                text = tdField.options[0].text
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dropDown.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            dropDown.defaultFocusHighlightEnabled = false
        }
        // For two field names this listener is replaced further down with the voice-assistant
        // intercept.
        host.setClickListener(clickListener)


        dropDown.setBackgroundColor(Color.TRANSPARENT)
        dropDown.spinnerEventsListener = spinnerListener
        val container = this
        dropDown.onFocusChangeListener = View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
            handleFocusChange(
                container,
                view,
                hasFocus
            )
        }

        // Zero width with weight 1 lets the dropdown take the row width left over by the icon and
        // status containers.
        dropDown.layoutParams = LinearLayout.LayoutParams(0, mainAct.resources.getDimensionPixelSize(Dimens.dropDownHeight)).apply {
            gravity = Gravity.CENTER_VERTICAL
            weight = 1f
        }

        // With no options there are no items to pick, so no selection listener is attached.
        if (tdField.options.size > 0) {
            dropDown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Order: store the index, notify the item-changed listener, then the index
                // listener, then the controller, and finally reset status to DEFAULT.
                override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

                    selectedOption = position
                    val selectedString = dropDownItems[position]
                    dropDown.setSelection(position)
                    if (TextUtils.isEmpty(selectedString)) {
                        // An empty item gets a localized description so a screen reader does not
                        // read a blank choice.
                        view.contentDescription = "No option selected".localizeOrEmpty()
                    }
                    val changedListener = container.itemChangedListener
                    changedListener?.onItemChanged()

                    if (container.dropDownSelectedListener != null) {
                        container.dropDownSelectedListener!!.onIndexChanged(position)
                    }

                    container.controller?.onDropdownValueSelected(container.host, selectedString, position)
                    container.status = FieldStatus.DEFAULT
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // The same locked and view-only params that hide the arrow also disable the dropdown.
        dropDown.isEnabled =
            !(tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params?.contains(
                "TDFieldOptionViewOnly"
            ) == true)
        dropDown.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        if (tdField.name.equals(
                "alternative_to_gardafen",
                ignoreCase = true
            ) || tdField.name.equals(
                "caseType",
                ignoreCase = true
            )
        ) {
            host.setClickListener { view -> handleClickIntercept(container, view) }
        }

    }


    private fun setHighlighted(focused: Boolean) {
        status = if (focused) FieldStatus.FOCUSED else FieldStatus.DEFAULT
    }

    override fun notifyChanged() {
        if (dropDown.isOpen) {
            dropDown.notifyClosed()
        }
    }

    /**
     * Each option is compared with s by value first and then by text, and the last match wins.
     * Example: an option with text "Male" and value "M" matches both "M" and "Male". With no
     * match, selectedOption keeps its previous index, which is applied again if it is not -1.
     */
    override fun setInternalValue(s: String?) {
        var index = 0
        while (index < tdField.options.size) {

            val item = tdField.options[index]
            val itemValue = item.value
            val itemText = item.text

            if (itemValue != null && itemValue.isNotEmpty() && itemValue == s) {
                selectedOption = index
            } else if (itemText != null && itemText.isNotEmpty() && itemText == s) {
                selectedOption = index
            }
            index++
        }
        if (selectedOption != -1) {
            setDropdownSelection(selectedOption)
        }
    }

    override fun getBaseValue(): String {
        return if (getShouldReturnDropDownFieldValue()) tdField.options[selectedOption].value else text
    }

    /**
     * Going back to DEFAULT closes an open popup and drops its focus.
     */
    override fun onStatusDefault() {
        if (dropDown.isOpen) {
            dropDown.clearFocus()
            dropDown.dismissPopup()
        }
    }

    override fun onStatusDisabled() {
        super.onStatusDisabled()
        downArrow.visibility = VISIBLE
    }


    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        dropDown.isEnabled = enabled
    }

    /**
     * An index at or beyond the option count is ignored. Otherwise the chosen option is flagged
     * selected and all others cleared, so tdField.options stays in step with the view.
     */
    override fun setDropdownSelection(index: Int) {

        if (index < tdField.options.size) {

            var selectedValue = tdField.options[index]

            if (selectedValue != null) {

                for (idx in tdField.options.indices) {
                    val option = tdField.options[idx]
                    if (idx == index) {
                        option.selected = true
                        selectedOption = index
                        text = selectedValue.text
                    } else {
                        option.selected = false
                    }
                }
                dropDown.setSelection(index)
            }
        }
    }

    /**
     * Shows and spins the progress indicator in statusContainer, or hides it.
     */
    override fun setLoading(value: Boolean) {
        loading = value
        spinner.visibility = if (value) VISIBLE else GONE;
        spinner.setSpinning(value)
    }

    /**
     * Reads from the dropdown's own position rather than from selectedOption, so the two can
     * differ until onItemSelected runs.
     */
    override var text: String
        // An invalid selectedItemPosition, such as -1 when nothing is selected, reads as an empty
        // string.
        get() = dropDownItems.getOrElse(dropDown.selectedItemPosition) { "" }
        set(value) {

            // The listener fires before the lookup, even when value matches no item and the
            // selection stays unchanged.
            if (itemChangedListener != null) {
                itemChangedListener!!.onItemChanged()
            }

            var index = -1
            var i = 0

            // With duplicate item texts, the first match is selected.
            for (preset in dropDownItems) {
                if (preset == value) {
                    index = i
                    break
                }
                i++
            }

            if (index != -1) {
                dropDown.setSelection(index)
            }

        }

    /**
     * Like the text setter but does not notify itemChangedListener; unknown strings are ignored.
     */
    fun setTextValue(selection: String) {
        if (dropDownItems.contains(selection)) {
            val position: Int = dropDownItems.indexOf(selection)
            dropDown.setSelection(position)
        }
    }

    override fun setContainerFocusable(focusable: Boolean) {
        dropDown.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        dropDown.isFocusable = focusable
    }

    override fun onStatusFocused() {
        dropDown.requestFocus()
    }

    private fun createSpinnerEventsListener(): DropDownView.SpinnerEventsListener {
        return object : DropDownView.SpinnerEventsListener {
            /**
             * Says whether an option is selected, judged by whether the current text is non-empty,
             * and that the dropdown closed.
             */
            private fun announceDropDownClosed(container: TextFieldDropDown) {
                if (container.text.isNotEmpty()) {
                    container.dropDown.announceForAccessibility(
                        "Option selected.".localizeOrEmpty() + " " + "Dropdown Closed.".localizeOrEmpty()
                    )
                } else {
                    container.dropDown.announceForAccessibility(
                        "Nothing selected.".localizeOrEmpty() + " " + "Dropdown Closed.".localizeOrEmpty()
                    )
                }
            }

            /**
             * The highlight is cleared only in touch mode, and the close announcement is posted
             * 100 ms later on the main handler.
             */
            override fun onDismissed() {
                if (dropDown.isInTouchMode) {
                    setHighlighted(false)
                }
                val container = this@TextFieldDropDown
                container.mainAct.getMainHandler().postDelayed({
                    announceDropDownClosed(container)
                }, 100)
            }

            /**
             * The arrow is made visible even when createDownArrow hid it for a locked or view-only
             * field.
             */
            override fun onOpened() {

                val title = host.titleView
                if (title != null) {
                    title.setTextColor(0xFF565757.toInt())
                }
                setHighlighted(true)
                host.hideErrorView()
                downArrow.setVisibility(View.VISIBLE)
                AppUtils.hideKeyboard(mainAct)

                dropDown.showPopup()
                dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                dropDown.announceForAccessibility("Dropdown Open".localizeOrEmpty())
            }
        }
    }

    /**
     * Logs the field name and forwards the click to the dropdown, which opens it.
     */
    class DropDownClickListener(private val tdField: Field2, private val container: TextFieldDropDown) : View.OnClickListener {
        override fun onClick(v: View) {
            DebugLog.debug(this, "Field clicked " + tdField.name)

            container.dropDown.performClick()
        }
    }


}
