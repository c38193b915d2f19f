/*
 * Adds shared input handling for text field containers whose behaviour is chosen by option strings
 * in tdField params. The touch and focus handlers installed by setUpTextInputListeners move status
 * between FOCUSED and DEFAULT. Locked or view-only fields ignore touch, and losing focus starts an
 * async check when TDFieldOptionAsyncValidation is set. The text watcher built during init
 * reformats input by the first matching format option and puts back the previous text when a
 * formatter returns null. It then updates the close button and the async validation icons.
 * Subclasses supply the views, the text property and focusability through the abstract members.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import app.chat.BaseScreen
import app.format2.formatDateInput
import app.format2.formatExpiry
import app.format2.formatPhone
import app.format2.formatZip
import app.format2.normalizeMonth
import app.format2.validateDigitsUpTo4
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import factory.FieldIconFactory
import factory.FieldTextHelper

abstract class BaseTextFieldContainer2(tdField: Field2, mainAct: MainActivity2, controller: BaseScreen?) : BaseTextFieldContainer(tdField, mainAct, controller), EditableFieldContainer {
    /**
     * Created during base-class init, before any subclass property initializers run, so
     * createTextWatcher only builds the object and reads tdField later, inside its callbacks.
     */
    protected val textWatcher: TextWatcher

    init {
        textWatcher = createTextWatcher()
    }

    abstract override val closeButton: View?

    abstract override var editTextActionListener: EditableFieldContainer.EditTextActionListener?

    abstract override var itemChangedListener: FieldContainer.ItemChangedListener?

    abstract override val leftIcon: View?

    abstract override var onDeactivatedListener: EditableFieldContainer.DeactivatedListener?

    abstract override val statusContainer: ViewGroup?

    abstract override var text: String

    abstract override val textInputView: EditText

    abstract override fun setContainerFocusable(focusable: Boolean)

    abstract override fun setContainerFocusableInTouchMode(focusable: Boolean)

    /**
     * For locked or view-only fields this returns false without calling super, so the touch is not
     * consumed here. Otherwise it delegates to the container's own onTouchEvent and, on a finger
     * lift while focus is inside the container, marks it FOCUSED.
     */
    private fun handleTouchEvent(v: View?, event: MotionEvent): Boolean {
        val params = tdField?.params
        if (params != null && params.contains("TDFieldOptionLocked") ||
            params != null && params.contains("TDFieldOptionViewOnly")
        ) {
            return false
        }
        val ret = super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP && hasFocus()) {
            status = FieldContainer.FieldStatus.FOCUSED
        }
        return ret
    }

    /**
     * Gaining focus sets FOCUSED; losing focus resets to DEFAULT before any async check is
     * triggered.
     */
    private fun handleFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            status = FieldContainer.FieldStatus.DEFAULT
            val params = tdField?.params
            // If we have no focus and we need to perform async validation, do it now
            if (params != null && params.contains("TDFieldOptionAsyncValidation")
            ) {
                triggerAsyncCheck()
            }
        } else {
            status = FieldContainer.FieldStatus.FOCUSED
        }
    }

    /**
     * A tap on the trailing icon does one of two things. With TDFieldOptionShowHidePassword each
     * tap toggles between shown and hidden password states, starting hidden so the first tap shows
     * it; without that option a tap clears the text. showPassword is a local captured by the
     * listener, so each icon keeps its own state.
     */
    protected fun createShowHideIcon(): ImageView {
        var showPassword = false
        val icon = FieldIconFactory.createTrailingIcon(context, tdField)
        icon.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val params = tdField?.params
                if (params != null && params.contains("TDFieldOptionShowHidePassword")
                ) {
                    if (showPassword) {
                        FieldTextHelper.hidePasswordState(textInputView, icon)
                        showPassword = false
                    } else {
                        showPassword = true
                        FieldTextHelper.showPasswordState(textInputView, icon)
                    }
                } else {
                    text = ""
                }
            }
        })
        // Copied to a local so the abstract property is read once and smart-cast to non-null
        // before its id is used as the label target.
        val statusContainer = statusContainer
        if (statusContainer != null) {
            setLabelFor(statusContainer.id)
        }
        return icon
    }

    /**
     * When TDFieldOptionAsyncValidation is set the close button is left as it is, neither shown
     * nor hidden here.
     */
    protected fun showCloseButton() {
        val params = tdField?.params
        if (params == null || !params.contains("TDFieldOptionAsyncValidation")) {
            closeButton?.visibility = VISIBLE
        }
    }

    /**
     * Installs the shared touch and focus handlers on the given EditText. A later
     * setOnTouchListener call on the same view replaces the touch handler, while the focus handler
     * stays.
     */
    protected fun setUpTextInputListeners(editTextView: EditText) {
        editTextView.setOnTouchListener { v, event -> handleTouchEvent(v, event) }
        editTextView.onFocusChangeListener = OnFocusChangeListener { v, hasFocus -> handleFocusChange(v, hasFocus) }
    }

    private fun createTextWatcher(): TextWatcher {
        return object : TextWatcher {
            // Text before the change, restored when a formatter rejects the new input
            private var cache = ""
            /**
             * Returns without formatting or updating any icons unless SdkCore.trackingEnabled is
             * true. Only the first matching format option in the chain below is applied. Each
             * formatter returns a new string or null, and on null the field is set back to the
             * text captured in beforeTextChanged: with cache "12" and a rejected edit to "12x",
             * the text becomes "12" again.
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!SdkCore.trackingEnabled) {
                    return
                }
                val curr = s.toString()
                val params = tdField?.params
                if (params != null && params.contains("TDFieldOptionDateOfBirth")
                ) {
                    // The date formatter also receives the edit's start and count, so it can tell
                    // where in the string the change happened.
                    text = curr.formatDateInput(start, count, tdField) ?: cache
                } else if (params != null && params.contains("TDFieldOptionPhoneNumber")
                ) {
                    text = curr.formatPhone(tdField) ?: cache
                } else if (params != null && params.contains("TDFieldOptionZipCode")
                ) {
                    text = curr.formatZip() ?: cache
                } else if (params != null && params.contains("TDFieldOptionMonth")
                ) {
                    text = curr.normalizeMonth() ?: cache
                } else if (params != null && params.contains("TDFieldOptionYear")
                ) {
                    text = curr.validateDigitsUpTo4() ?: cache
                } else if (params != null && params.contains("TDFieldOptionCreditCardExpDate")
                ) {
                    text = curr.formatExpiry() ?: cache
                }
                // Empty text hides the close button; non-empty text shows it unless async
                // validation is configured.
                if (text.length == 0) {
                    closeButton?.visibility = GONE
                } else {
                    showCloseButton()
                }
                // Runs on every change. With async validation configured, the done and error icons
                // are also hidden and the listener is flushed after each edit.
                startAsyncValidation()
                if (params != null && params.contains("TDFieldOptionAsyncValidation")
                ) {
                    iconDone?.visibility = GONE
                    iconAsyncValidationError?.visibility = GONE
                    asyncValidationListener?.flush()
                }
            }

            /**
             * Captures the full text before each edit so onTextChanged can restore it when a
             * formatter rejects the result.
             */
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                cache = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        }
    }
}
