/*
 * Formats a credit card number as it is typed and shows the matching card-type icon. The row is a
 * left icon, the input, then a status container that holds the card-type icon, the optional clear
 * button and the lock icon, in that order. Typing reaches `cardNumberWatcher`, which rewrites the
 * text with spaces and updates the icon. Text set from code goes through the `text` setter
 * instead: it formats the value, writes it with both watchers detached, updates the icon, notifies
 * `itemChangedListener` and starts async validation.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.chat.BaseScreen
import app.format2.formatCardNumber
import app.format2.stripNonDigits
import app.ui.CardValidator
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.FormFieldView
import factory.FieldIconFactory
import factory.validateFieldContainer
import app.field.FieldEditText as FormFieldEditText

/**
 * Credit card number field (TDFieldOptionCreditCard). As the number is typed it is spaced by card
 * type (4-6-5 for AMEX, 4-4-4-4 otherwise, see formatCardNumber) and the icon of the detected
 * card type is shown; the value sent is the digits alone.
 */
class CardNumberFormField(
    mainAct: MainActivity2,
    private val host: FormFieldView,
    controller: BaseScreen?,
    tdField: Field2
) : BaseTextFieldContainer2(tdField, mainAct, controller) {
    override var itemChangedListener: FieldContainer.ItemChangedListener? = null
    override var editTextActionListener: EditableFieldContainer.EditTextActionListener? = null
    /**
     * Nothing is stored here: this reads and writes the input's own listener. Assigning it
     * replaces the deactivation listener that `createTextInput` installs on unlocked fields.
     */
    override var onDeactivatedListener: EditableFieldContainer.DeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    override val statusContainer: ViewGroup = FieldIconFactory.createSpacerLayout(mainAct, resources)
    /**
     * This exists only when the field's params include TDFieldOptionIconClearInput; every later
     * use is null-safe.
     */
    override val closeButton: ImageView? = if (tdField.params?.contains("TDFieldOptionIconClearInput") == true) createShowHideIcon() else null
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)

    /** Icon of the detected card type; hidden while the type is unknown. */
    private val cardTypeIcon: ImageView = FieldIconFactory.createHiddenIcon(context)

    /** Set while the watcher rewrites the text, so the rewrite is not formatted again. */
    private var formatting = false

    /** Re-spaces the number after each change and updates the card type icon. */
    private val cardNumberWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Calling `replace` below makes this method run again on the same Editable before it
            // returns; `formatting` makes that nested call return at once.
            if (formatting || s == null) return
            val current = s.toString()
            val formatted = format(current)
            if (formatted != current) {
                formatting = true
                s.replace(0, s.length, formatted)
                formatting = false
            }
            // This runs even when the text already had the right spacing, so deleting back to an
            // unknown prefix hides the icon.
            updateCardTypeIcon(formatted)
        }
    }

    /**
     * This must be declared after `cardNumberWatcher` and `formatting`, because `createTextInput`
     * registers that watcher and properties are initialized in declaration order.
     */
    override val textInputView: FieldEditText = createTextInput()

    /**
     * The initial value is applied last, so it is formatted and its icon chosen only after the
     * input and its watchers exist.
     */
    init {
        addView(leftIcon)
        addView(textInputView)
        statusContainer.addView(cardTypeIcon)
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

    /**
     * A locked input gets neither the base listeners nor `textWatcher`, but it still gets
     * `cardNumberWatcher`.
     */
    private fun createTextInput(): FieldEditText {
        val isLocked = tdField.params?.contains("TDFieldOptionLocked") == true
        val editText = FormFieldEditText(mainAct, controller, host, isLocked, tdField)
        host.titleView?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (!isLocked) {
            setUpTextInputListeners(editText)
            editText.onDeactivatedListener = EditableFieldContainer.DeactivatedListener {
                status = FieldContainer.FieldStatus.DEFAULT
                if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    triggerAsyncCheck()
                }
            }
            // `textWatcher` is added first, so it hears each change before the card watcher
            // rewrites it. It then hears the rewrite as well, through the nested `replace`.
            editText.addTextChangedListener(textWatcher)
        }
        editText.addTextChangedListener(cardNumberWatcher)
        return editText
    }

    /**
     * Card type is detected on the digits alone, so spaces or dashes that are typed or pasted do
     * not affect which grouping is used.
     */
    private fun format(number: String): String {
        val digits = number.stripNonDigits()
        return digits.formatCardNumber(CardValidator.detectCardType(digits))
    }

    private fun updateCardTypeIcon(number: String) {
        val icon = when (CardValidator.detectCardType(number.stripNonDigits())) {
            CardValidator.CardType.VISA -> CardValidator.getFirstIconRes()
            CardValidator.CardType.MASTERCARD -> CardValidator.getSecondIconRes()
            CardValidator.CardType.AMEX -> CardValidator.getThirdIconRes()
            CardValidator.CardType.DISCOVER -> CardValidator.getFourthIconRes()
            CardValidator.CardType.UNKNOWN -> null
        }
        // Only the UNKNOWN type yields null, which hides the icon.
        if (icon == null) {
            cardTypeIcon.visibility = View.GONE
        } else {
            cardTypeIcon.setImageResource(icon)
            cardTypeIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Both watchers are detached so this write is neither formatted again nor handled as typing.
     * They are re-added in the order `createTextInput` uses, and the cursor is placed at the end.
     */
    private fun setEditTextWithoutWatchers(s: String) {
        textInputView.removeTextChangedListener(cardNumberWatcher)
        textInputView.removeTextChangedListener(textWatcher)
        textInputView.setText(s)
        textInputView.setSelection(textInputView.text?.length ?: 0)
        textInputView.addTextChangedListener(textWatcher)
        textInputView.addTextChangedListener(cardNumberWatcher)
    }

    override var text: String
        get() = textInputView.text?.toString() ?: ""
        set(value) {
            // A raw value such as the stored digits is spaced for display here; `getBaseValue`
            // strips the spaces again.
            val formatted = format(value)
            setEditTextWithoutWatchers(formatted)
            updateCardTypeIcon(formatted)
            // The clear button is only ever hidden here; showing it is left to `onStatusFocused`.
            if (formatted.isEmpty()) {
                closeButton?.visibility = View.GONE
            }
            itemChangedListener?.onItemChanged()
            startAsyncValidation()
        }

    /** The digits of the number, without the spaces. */
    override fun getBaseValue(): String = text.stripNonDigits()

    override fun setInternalValue(value: String?) {
        // A null value leaves the current text unchanged.
        if (value == null) return
        text = value
    }

    override fun onStatusDefault() {
        closeButton?.visibility = View.GONE
    }

    override fun onStatusFocused() {
        textInputView.requestFocus()
        textInputView.setSelection(text.length)
        textInputView.isCursorVisible = true
        // The clear button appears only when there is text and the field does not use async
        // validation.
        if (text.isNotEmpty() && tdField.params?.contains("TDFieldOptionAsyncValidation") != true) {
            closeButton?.visibility = View.VISIBLE
        }
        editTextActionListener?.onAction()
        mainAct.dirty = true
        mainAct.refreshUi()
    }

    override fun setContainerEnabled(enabled: Boolean) {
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
