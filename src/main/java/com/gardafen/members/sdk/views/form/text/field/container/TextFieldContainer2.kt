/*
 * Builds a four-line, multi-line text input inside a vertical layout, with a status row below
 * holding an optional character counter, the locked icon and the status icons. Property
 * initializers run before init, so minLen and maxLen from tdField are ready when createTextInput
 * applies the length filter. The init block then lays out the views, applies view-only status and
 * validation, and loads any non-blank stored text through setInternalValue. Every text change,
 * typed or set, reaches updateCharCounter through the after-change watcher, and the text setter
 * also notifies itemChangedListener.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.chat.BaseScreen
import app.field.FieldEditText
import app.ui.DimensionUtils
import app.ui.getMaxLength
import app.ui.getMinLength
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.CharCountView
import com.gardafen.members.sdk.views.FormFieldView
import factory.FieldIconFactory
import factory.validateFieldContainer

class TextFieldContainer2(mainAct: MainActivity2, controller: BaseScreen?, tdField: Field2, private val host: FormFieldView) : BaseTextFieldContainer2(tdField, mainAct, controller), LengthLimitedField {
    override var itemChangedListener: FieldContainer.ItemChangedListener? = null
    override val closeButton: View? = null
    override val leftIcon: View? = null
    override val minLen: Int? = getMinLength(tdField)
    override val maxLen: Int? = getMaxLength(tdField)

    /**
     * Must stay below minLen and maxLen: Kotlin runs property initializers in declaration order,
     * and both are passed in here.
     */
    override val textInputView = createTextInput(minLen, maxLen)
    override var editTextActionListener: EditableFieldContainer.EditTextActionListener? = null
    override val statusContainer: ViewGroup
    /**
     * Null unless TDFieldOptionShowCharacterCounter is set, in which case updateCharCounter does
     * nothing.
     */
    private var charCounter: CharCountView? = null

    init {
        configureLayout()
        configureLockedIcon()

        // Assigned here rather than at declaration; it has to exist before the counter and icons
        // are added to it below.
        statusContainer = createStatusContainer()
        val params = tdField.params
        charCounter = if (params != null && params.contains("TDFieldOptionShowCharacterCounter")) {
            createCharCounter(minLen, maxLen)
        } else {
            null
        }

        // Child order sets the vertical order: the input first, then the status row with the
        // counter, the locked icon and the status icons.
        addView(textInputView)
        charCounter?.let(statusContainer::addView)
        statusContainer.addView(lockedIcon)
        addStatusIcons(statusContainer)

        addView(statusContainer)

        applyViewOnlyStatus()
        validateAsync()
        validateFieldContainer(this, tdField)
        // Blank stored text is skipped, leaving the input empty. Otherwise the text goes through
        // the text setter, which updates the counter and notifies the listener.
        if (!tdField.text.isNullOrBlank()) {
            setInternalValue(tdField.text)
        }
    }

    private fun createCharCounter(minLen: Int?, maxLen: Int?): CharCountView {
        val counterView = CharCountView(mainAct, minLen, maxLen)
        counterView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        counterView.setTextColor(-0xa9a8a9)
        return counterView
    }

    /**
     * Locked fields get a FieldEditText without touch, focus or deactivation handlers; the counter
     * watcher is added in either case. With a maxLen of 200, a LengthFilter cuts input at 200
     * characters, whether typed, pasted or set.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createTextInput(minLen: Int?, maxLen: Int?): FieldEditText {
        val params = tdField?.params
        val lockField = params != null && params.contains("TDFieldOptionLocked")
        val t = FieldEditText(mainAct, controller, host, lockField, tdField)
        // Expects FieldEditText to already carry MarginLayoutParams; the cast throws otherwise.
        val params2 = t.layoutParams as ViewGroup.MarginLayoutParams
        params2.width = FrameLayout.LayoutParams.MATCH_PARENT
        params2.height = EDIT_HEIGHT
        params2.marginStart = EDIT_MARGIN
        params2.marginEnd = EDIT_MARGIN
        params2.topMargin = EDIT_MARGIN
        t.layoutParams = params2
        // The title and the container are hidden from accessibility services, leaving the input
        // itself as the element they focus.
        if (host.titleView != null) {
            host.titleView!!.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Four fixed lines with top-start gravity; longer text scrolls inside the view with its
        // own scroll bar.
        t.maxLines = 4
        t.setLines(4)
        t.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        t.gravity = Gravity.START or Gravity.TOP
        t.isCursorVisible = true
        t.overScrollMode = OVER_SCROLL_ALWAYS
        t.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET)
        t.isScrollbarFadingEnabled = true
        t.isVerticalScrollBarEnabled = true
        if (maxLen != null) {
            t.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLen))
        }
        if (!lockField) {
            setUpTextInputListeners(t)
            // Deactivation mirrors focus loss: status goes back to DEFAULT and, with async
            // validation, a check is triggered.
            t.onDeactivatedListener = EditableFieldContainer.DeactivatedListener {
                status = FieldContainer.FieldStatus.DEFAULT
                val params3 = tdField?.params
                if (params3 != null && params3.contains("TDFieldOptionAsyncValidation")) {
                    triggerAsyncCheck()
                }
            }
            // Replaces the touch handler set by setUpTextInputListeners, so this one alone handles
            // touch on the input.
            t.setOnTouchListener { v, event ->
                val params4 = tdField?.params
                if (params4 != null && (params4.contains("TDFieldOptionLocked") || params4.contains("TDFieldOptionViewOnly"))) {
                    return@setOnTouchListener false
                }
                // While the input has focus, the parent is asked not to intercept, so drags scroll
                // the text instead of the enclosing scroll view. Returning false keeps the
                // EditText's own touch handling.
                if (t.hasFocus()) {
                    if (event.action == MotionEvent.ACTION_UP && hasFocus()) {
                        status = FieldContainer.FieldStatus.FOCUSED
                    }
                    // Tell the parent scroll view that touch event has to be handled on child
                    v?.getParent()?.requestDisallowInterceptTouchEvent(true)

                    // Scroll actions are consumed here
                    val action = event.action and 0xff
                    // The 0xff mask equals MotionEvent.ACTION_MASK and strips the pointer-index
                    // bits. For ACTION_SCROLL, interception is re-enabled and the event is
                    // reported as handled.
                    if (action == MotionEvent.ACTION_SCROLL) {
                        // Let the parent intercept touch events again
                        v?.getParent()?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
                false
            }

        }
        // Registered for locked fields too, so programmatic text changes still refresh the
        // counter.
        t.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateCharCounter()
            }
        })
        return t
    }

    /**
     * Places the status row at bottom-end, with EDIT_MARGIN on its bottom, left and right sides.
     */
    private fun createStatusContainer(): ViewGroup {
        val spacerLayout = FieldIconFactory.createSpacerLayout(mainAct, resources)
        val lParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lParams.gravity = Gravity.BOTTOM or Gravity.END
        lParams.bottomMargin = EDIT_MARGIN
        lParams.rightMargin = EDIT_MARGIN
        lParams.leftMargin = EDIT_MARGIN
        spacerLayout.layoutParams = lParams
        return spacerLayout
    }

    /**
     * Passes the current character count, such as 42 for a 42-character entry; does nothing
     * without a counter.
     */
    private fun updateCharCounter() {
        charCounter?.updateCount(text.length)
    }

    /**
     * Expects layoutParams to be non-null at this point, because it changes their height in place.
     */
    private fun configureLayout() {
        orientation = LinearLayout.VERTICAL
        val lp = layoutParams
        // Wraps the input, its margins and the status row below it, so all stay within bounds.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams = lp
    }

    /**
     * Keeps the counter visible when the field is disabled, after the base handling has run.
     */
    override fun onStatusDisabled() {
        super.onStatusDisabled()
        charCounter?.visibility = VISIBLE
    }

    /**
     * The inner EditText is enabled or disabled together with the container.
     */
    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    /**
     * Setting text goes through setText, so input filters apply and the after-change watcher
     * already updates the counter before the explicit update and the listener call.
     */
    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            textInputView.setText(value)
            updateCharCounter()
            itemChangedListener?.onItemChanged()
        }

    /**
     * Null leaves the current text unchanged, whereas an empty string clears it.
     */
    override fun setInternalValue(internalValue: String?) {
        if (internalValue == null) {
            return
        }
        text = internalValue
    }

    /**
     * The locked icon fills the height of the status row.
     */
    private fun configureLockedIcon() {
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        lockedIcon.layoutParams = lp
    }

    /**
     * Focusability is applied to the inner EditText, not to the container.
     */
    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.setFocusable(focusable)
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.setFocusableInTouchMode(focusable)
    }

    /**
     * Stored on the EditText itself, so for unlocked fields, setting it replaces the listener
     * installed in createTextInput.
     */
    override var onDeactivatedListener: EditableFieldContainer.DeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(listener) {
            textInputView.onDeactivatedListener = listener
        }

    companion object {
        /**
         * Pixel sizes converted once from 8 dp and 100 dp and shared by all instances.
         */
        private val EDIT_MARGIN = DimensionUtils.dpToPx(8)
        private val EDIT_HEIGHT = DimensionUtils.dpToPx(100)
    }
}
