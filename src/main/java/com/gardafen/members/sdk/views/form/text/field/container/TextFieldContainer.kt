/*
 * Shows a text field whose input is an AutocompleteFieldView. The row is a left icon, the input
 * taking the remaining width, then a status container with the optional clear button and the lock
 * icon. When the input loses activity, it resets the status to DEFAULT, calls the stored
 * `onDeactivatedListener` and may start an async check. Text set from code passes through
 * `textWatcher` like typed text, and the setter notifies `itemChangedListener` but starts no
 * validation itself.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.chat.BaseScreen
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.AutocompleteFieldView
import com.gardafen.members.sdk.views.FormFieldView
import factory.FieldIconFactory
import factory.validateFieldContainer

/**
 * Text field with suggestions (TDFieldOptionAutocomplete): the input is an AutocompleteFieldView,
 * which offers the options the screen data holds for the field and maps a picked text to its
 * value.
 */
class TextFieldContainer(
    mainAct: MainActivity2,
    private val host: FormFieldView,
    controller: BaseScreen?,
    tdField: Field2
) : BaseTextFieldContainer2(tdField, mainAct, controller) {
    override var itemChangedListener: FieldContainer.ItemChangedListener? = null
    override var editTextActionListener: EditableFieldContainer.EditTextActionListener? = null
    /**
     * This is a stored listener. The input's deactivation handler calls it after resetting the
     * status and before any async check.
     */
    override var onDeactivatedListener: EditableFieldContainer.DeactivatedListener? = null

    override val statusContainer: ViewGroup = FieldIconFactory.createSpacerLayout(mainAct, resources)
    override val closeButton: ImageView? = if (tdField.params?.contains("TDFieldOptionIconClearInput") == true) createShowHideIcon() else null
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)
    override val textInputView: AutocompleteFieldView = createTextInput()

    init {
        addView(leftIcon)
        addView(textInputView)
        closeButton?.let { statusContainer.addView(it) }
        statusContainer.addView(lockedIcon)
        addStatusIcons(statusContainer)
        addView(statusContainer)
        applyViewOnlyStatus()
        validateAsync()
        validateFieldContainer(this, tdField)
        if (!tdField.text.isNullOrBlank()) {
            setInternalValue(tdField.text)
        }
    }

    private fun createTextInput(): AutocompleteFieldView {
        val isLocked = tdField.params?.contains("TDFieldOptionLocked") == true
        val input = AutocompleteFieldView(mainAct, controller, tdField, host)
        // Same share of the row as the other text inputs: all the width the icons leave.
        input.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        input.background = null
        host.titleView?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Locked inputs get none of the listeners, and they are made neither focusable nor
        // clickable, so a tap cannot put them into editing.
        if (!isLocked) {
            setUpTextInputListeners(input)
            input.setOnDeactivatedListener {
                status = FieldContainer.FieldStatus.DEFAULT
                onDeactivatedListener?.onDeactivated()
                // The async check runs only when the field has this option; otherwise leaving the
                // input changes just the status.
                if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    triggerAsyncCheck()
                }
            }
            input.addTextChangedListener(textWatcher)
        } else {
            input.isFocusable = false
            input.isClickable = false
        }
        return input
    }

    /**
     * `textWatcher` stays attached during this write, so a value set from code is handled the same
     * way a typed one is.
     */
    override var text: String
        get() = textInputView.text?.toString() ?: ""
        set(value) {
            // Setting the text from code does not open the suggestion list.
            textInputView.setText(value, false)
            // An empty value hides the clear button; a non-empty one leaves its visibility
            // unchanged.
            if (value.isEmpty()) {
                closeButton?.visibility = View.GONE
            }
            itemChangedListener?.onItemChanged()
        }

    /** A picked suggestion gives its value; any other text is sent as typed. */
    override fun getBaseValue(): String? = textInputView.fieldValue?.toString()

    override fun setInternalValue(value: String?) {
        // A null value leaves the current text as it is; a blank one is still written.
        if (value == null) return
        text = value
    }

    override fun onStatusDefault() {
        closeButton?.visibility = View.GONE
    }

    override fun onStatusFocused() {
        textInputView.requestFocus()
        textInputView.setSelection(text.length)
        // The clear button is shown only for non-empty text on fields without async validation.
        if (text.isNotEmpty() && tdField.params?.contains("TDFieldOptionAsyncValidation") != true) {
            closeButton?.visibility = View.VISIBLE
        }
        editTextActionListener?.onAction()
        mainAct.dirty = true
        mainAct.refreshUi()
    }

    override fun setContainerEnabled(enabled: Boolean) {
        // The base class handles the container itself; the input has to be enabled separately,
        // because it keeps its own enabled state.
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }
}
