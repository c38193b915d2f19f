/*
 * Edits a general text field, adding an optional max-length filter, character counter, clear-input
 * icon, progress spinner and lock icon. Assigning text bypasses the shared text watcher, then
 * updates the counter, notifies the item listener and starts async validation. The focused state
 * moves the cursor to the end and can reveal the clear icon. The default state hides that icon. A
 * non-blank initial value from the field data goes through the same setter during init, so it also
 * starts validation.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.chat.BaseScreen
import app.format2.localize
import app.ui.getMaxLength
import app.ui.getMinLength
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.CharCountView
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.field.FieldEditText as FormFieldEditText
import factory.FieldIconFactory
import factory.validateFieldContainer

class DefaultFieldContainer(
    mainAct: MainActivity2,
    private val host: FormFieldView,
    controller: BaseScreen?,
    tdField: Field2
) : BaseTextFieldContainer2(tdField, mainAct, controller), LoadingFieldView {
    override var itemChangedListener: FieldContainer.ItemChangedListener? = null
    override var editTextActionListener: EditableFieldContainer.EditTextActionListener? = null
    /**
     * Backed by the edit text's listener. Assigning it replaces the listener that createTextInput
     * installs for unlocked fields.
     */
    override var onDeactivatedListener: EditableFieldContainer.DeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    override val statusContainer: ViewGroup = FieldIconFactory.createSpacerLayout(mainAct, resources)
    val spinner: ProgressSpinner = FieldIconFactory.createProgressSpinner(context)
    /**
     * The clear-input icon exists only when the field has the clear-input option; otherwise it
     * stays null and every visibility change on it is skipped.
     */
    override val closeButton: ImageView? = if (tdField.params?.contains("TDFieldOptionIconClearInput") == true) createShowHideIcon() else null
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)
    /**
     * Must be declared before textInputView, because createTextInput reads this value during
     * initialization.
     */
    private val maxLength: Int? = getMaxLength(tdField)
    override val textInputView: FieldEditText = createTextInput(maxLength)
    /**
     * The counter receives both the minimum and maximum length from the field data.
     */
    private val characterCounter: CharCountView? = if (tdField.params?.contains("TDFieldOptionShowCharacterCounter") == true) CharCountView(mainAct, getMinLength(tdField), maxLength) else null

    init {
        addView(leftIcon)
        addView(textInputView)
        characterCounter?.let { addView(it) }
        closeButton?.let { statusContainer.addView(it) }
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addStatusIcons(statusContainer)
        addView(statusContainer)
        applyViewOnlyStatus()
        validateAsync()
        validateFieldContainer(this, tdField)
        // Blank or null initial text is skipped. Otherwise the setter runs, which notifies the
        // listener and starts async validation during construction.
        if (tdField.text != null && !tdField.text.isBlank()) {
            setInternalValue(tdField.text)
        }
        updatePhoneHint()
    }

    private fun createTextInput(maxLength: Int?): FieldEditText {
        val isLocked = tdField?.params?.contains("TDFieldOptionLocked") == true
        val editText = FormFieldEditText(mainAct, controller, host, isLocked, tdField)
        host.titleView?.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        if (!isLocked) {
            setUpTextInputListeners(editText)
            editText.onDeactivatedListener = object : EditableFieldContainer.DeactivatedListener {
                override fun onDeactivated() {
                    this@DefaultFieldContainer.onTextInputDeactivated()
                }
            }
            // The shared watcher is attached only to unlocked inputs.
            editText.addTextChangedListener(textWatcher)
        }
        // The counter watcher is attached even for locked fields. setEditTextWithoutTextWatcher
        // does not remove it, so programmatic text changes also update the counter.
        if (tdField?.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // Do nothing
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // Do nothing
                }

                override fun afterTextChanged(s: Editable?) {
                    s?.let { updateCharacterCounter(it.toString()) }
                }
            })
        }
        maxLength?.let {
            // This replaces any filters already on the input. A LengthFilter applies to setText as
            // well, so with maxLength 10 a 12-character assignment keeps only the first 10
            // characters.
            editText.filters = arrayOf(InputFilter.LengthFilter(it))
        }
        return editText
    }

    private fun onTextInputDeactivated() {
        status = FieldContainer.FieldStatus.DEFAULT
        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
            triggerAsyncCheck()
        }
    }

    private fun updatePhoneHint() {
        // The fixed hint applies only to phone fields without the international-format option and
        // with no placeholder.
        if (tdField?.params?.contains("TDFieldOptionPhoneNumber") == true && tdField?.params?.contains("TDFieldOptionPhoneInternationalFormat") != true) {
            if (tdField!!.placeholder.isNullOrEmpty()) {
                textInputView.hint = "(         )           -            "
            }
        }
    }

    private fun updateCharacterCounter(s: String) {
        characterCounter?.updateCount(s.length)
    }

    private fun setEditTextWithoutTextWatcher(s: String) {
        // The shared watcher is detached around setText so that it does not react to programmatic
        // changes. The cursor then moves to the end.
        textInputView.removeTextChangedListener(textWatcher)
        textInputView.setText(s)
        textInputView.setSelection(textInputView.text?.length ?: 0)
        textInputView.addTextChangedListener(textWatcher)
    }

    override var text: String
        get() {
            val s = (textInputView.text?.toString() ?: "")
            // For search fields, every occurrence of a space plus the localized current_location
            // string is removed; other text is returned as typed.
            return if (tdField?.params?.contains("TDFieldOptionSearch") == true && s.isNotEmpty()) {
                s.replace(" " + "current_location".localize(), "")
            } else {
                s
            }
        }
        set(value) {
            setEditTextWithoutTextWatcher(value)
            updateCharacterCounter(value)
            // Empty text hides the clear icon, but non-empty text does not show it here. Only
            // onStatusFocused reveals it.
            if (value.isEmpty()) {
                closeButton?.visibility = View.GONE
            }
            itemChangedListener?.onItemChanged()
            // Runs on every assignment, including the one made by init and by setInternalValue.
            startAsyncValidation()
        }

    override fun onStatusDefault() {
        // Unlike the date container, this does not clear input focus.
        closeButton?.visibility = View.GONE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override fun setLoading(loading: Boolean) {
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
        spinner.setSpinning(loading)
    }

    override fun onStatusFocused() {
        textInputView.requestFocus()
        // Uses the getter's length, which for search fields excludes the stripped location text.
        textInputView.setSelection(text.length)
        textInputView.isCursorVisible = true
        // Fields with async validation never show the clear icon here.
        if (text.isNotEmpty() && tdField?.params?.contains("TDFieldOptionAsyncValidation") != true) {
            closeButton?.visibility = View.VISIBLE
        }
        editTextActionListener?.onAction()
        mainAct.dirty = true
        mainAct.refreshUi()
    }

    override fun setInternalValue(text: String?) {
        // A null value is ignored, so the current text and counter are left unchanged.
        if (text == null) return
        this.text = text
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }

}
