/*
 * Shows a date value in a form field, with a text input, a left icon and a calendar button and
 * lock icon kept in a status strip. Touching the calendar button or clicking the container sets
 * status to FOCUSED. When status is focused, the calendar button is shown for picker fields and
 * the action listener is notified. When the input deactivates, status returns to DEFAULT and an
 * async check may run. The selected Date is stored apart from the visible text, and only
 * getBaseValue reads it. All child views are built in property initializers before init adds them.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.chat.BaseScreen
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.FormFieldView
import app.field.FieldEditText as FormFieldEditText
import factory.FieldIconFactory
import factory.validateFieldContainer
import org.joda.time.format.DateTimeFormat
import java.util.Date

class DateFieldContainer2(
    mainAct: MainActivity2,
    private val host: FormFieldView,
    controller: BaseScreen?,
    tdField: Field2
) : BaseTextFieldContainer2(tdField, mainAct, controller), DateFieldContainer {
    override var itemChangedListener: FieldContainer.ItemChangedListener? = null
    override var editTextActionListener: EditableFieldContainer.EditTextActionListener? = null
    override var onDeactivatedListener: EditableFieldContainer.DeactivatedListener? = null
    /**
     * Kept apart from the edit text: setting text leaves it unchanged, and setSelectedDate leaves
     * the text unchanged.
     */
    private var currentSelectedDate: Date? = null

    override val statusContainer: ViewGroup = FieldIconFactory.createSpacerLayout(mainAct, resources)
    /**
     * createTextInput runs during construction; it can use host because primary-constructor
     * properties are assigned before body initializers.
     */
    override val textInputView: FieldEditText = createTextInput()
    private val calendarButton: ImageView = createCalendarButton()
    /**
     * Date fields never have a clear-input button.
     */
    override val closeButton: View? = null
    override val leftIcon: ImageView = FieldIconFactory.createLinearIcon(context)

    /**
     * The status strip is added last, after its own children and the status icons, so it follows
     * the input and left icon in child order.
     */
    init {
        addView(textInputView)
        addView(leftIcon)
        statusContainer.addView(calendarButton)
        statusContainer.addView(lockedIcon)
        addStatusIcons(statusContainer)
        addView(statusContainer)
        applyViewOnlyStatus()
        validateAsync()
        validateFieldContainer(this, tdField)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createCalendarButton(): ImageView {
        val imageView = FieldIconFactory.createCenteredIcon(context)
        // The listener returns false, so the touch is not consumed. Every touch event, not just
        // the first, sets status to FOCUSED.
        imageView.setOnTouchListener { view, motionEvent -> onCalendarTouch(view, motionEvent) }
        labelFor = imageView.id
        return imageView
    }

    private fun createTextInput(): FormFieldEditText {
        // Locked fields get no text listeners, no deactivation hook and no container click
        // handler.
        val isLocked = tdField?.params?.contains("TDFieldOptionLocked") == true
        val editText = FormFieldEditText(mainAct, controller, host, isLocked, tdField)
        host.titleView?.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        if (!isLocked) {
            setUpTextInputListeners(editText)
            editText.onDeactivatedListener = object : EditableFieldContainer.DeactivatedListener {
                override fun onDeactivated() {
                    this@DateFieldContainer2.onTextInputDeactivated()
                }
            }
            setOnClickListener { view -> onContainerClick(view) }
        }
        return editText
    }

    private fun onTextInputDeactivated() {
        status = FieldContainer.FieldStatus.DEFAULT
        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
            triggerAsyncCheck()
        }
    }

    fun showCalendarButton() {
        // Only shows the button; nothing in this class hides it again.
        if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true) {
            calendarButton.visibility = View.VISIBLE
        }
    }

    override fun getBaseValue(): String? {
        return getSelectedDate()?.let {
            // Returns null when no date is set. Otherwise it gives the weekday abbreviation (for
            // example Tue), a space, and the medium date in the default locale.
            DateTimeFormat.forPattern("EEE").print(it.time) + " " + DateTimeFormat.mediumDate().print(it.time)
        }
    }

    override fun onStatusDisabled() {
        super.onStatusDisabled()
        showCalendarButton()
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override var text: String
        get() = "" + textInputView.text
        set(text) {
            textInputView.setText(text)
            // The listener fires on every assignment, even when the text is unchanged.
            itemChangedListener?.onItemChanged()
        }

    override fun onStatusFocused() {
        host.titleView?.setTextColor(-0xa9a8a9)
        host.beginTransition()
        host.hideErrorView()
        // Picker fields skip setting mainAct.dirty. Other fields mark it dirty before the UI
        // refresh.
        if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true || tdField?.params?.contains("TDFieldOptionTimePicker") == true) {
            showCalendarButton()
            editTextActionListener?.onAction()
            mainAct.refreshUi()
        } else {
            editTextActionListener?.onAction()
            mainAct.dirty = true
            mainAct.refreshUi()
        }
    }

    private fun onCalendarTouch(v: View, event: MotionEvent): Boolean {
        status = FieldContainer.FieldStatus.FOCUSED
        return false
    }

    private fun onContainerClick(v: View) {
        status = FieldContainer.FieldStatus.FOCUSED
    }

    fun getSelectedDate(): Date? = currentSelectedDate

    override fun setSelectedDate(date: Date?) {
        currentSelectedDate = date
    }

    override fun onStatusDefault() {
        textInputView.clearFocus()
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }

    override fun setInternalValue(text: String?) {
        // A null value is ignored and the current text stays.
        if (text != null) {
            this.text = text
        }
    }
}
