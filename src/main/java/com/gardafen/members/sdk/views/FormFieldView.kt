/*
 * Wraps one form field model in a vertical LinearLayout that stacks an optional title, an optional
 * helper line, a field container built by FieldViewFactory, and an error line that starts hidden,
 * so the rest of the form can treat it as a FormField. Text, value, focus, enabled state and
 * status are handed to the container, and type-specific calls are cast to the dropdown, editable,
 * date, timed or loading container kinds, doing nothing when the container is another kind. The
 * field's params strings decide margins, fractional widths, locking and which checks isValid runs.
 * Error and warning display goes through formStatus, setErrorStatus and setWarningStatus, each
 * animated by a delayed transition.
 */
package com.gardafen.members.sdk.views

import app.accessibility.TextInputAccessibility
import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.roundToInt
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.form.text.field.container.DateFieldContainer2
import com.gardafen.members.sdk.views.form.text.field.container.DropdownFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.EditableFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.LoadingFieldView
import com.gardafen.members.sdk.views.form.text.field.container.TimedFormField
import factory.FieldTextHelper
import factory.FieldViewFactory
import factory.getValidationError
import factory.hasNoAsyncError
import factory.isDateRangeValid
import factory.isDateValid
import factory.isEmailValid
import factory.isMonthValid
import factory.isPhoneNumberValid
import factory.isTextLengthValid
import factory.isWithinLengthLimits
import factory.isYearValid
import factory.isZipCodeValid
import app.ui.DimensionUtils
import app.format2.applyIcon
import app.format2.applyTypography
import app.format2.localize
import app.format2.tintCompoundDrawables
import app.format2.validateInput
import app.layout.CaptionTextStyles
import app.layout.FieldLayoutRenderer
import app.layout.ParagraphTextStyles
import app.events.ControllerProperty
import app.db.AppStrings
import app.db.Dimens
import app.db.DrawableIds
import app.db.ViewIds
import app.chat.BaseScreen
import properties.AccessibilityTarget
import app.ui.TrackingListener
import app.ui.CardValidator
import app.ui.AppUtils
import app.ui.FieldErrorState
import app.ui.FocusViewUtils
import app.ui.FormFieldValidator
import app.ui.FormField
import app.ui.setOptionalContentDescription

/**
 * The constructor does all setup, including building the container, so the activity, the screen
 * controller and the field model must be ready when a FormFieldView is created; the companion's
 * create is the usual way in.
 */
@SuppressLint("ViewConstructor")
class FormFieldView(private val mainAct: MainActivity2, viewController: BaseScreen?, tdField: Field2) : LinearLayout(mainAct), FormField, AccessibilityTarget, FormFieldValidator {

    /**
     * lastWidth starts as MATCH_PARENT from setupContainerMarginPadding, is overwritten by every
     * measure pass, and is compared in onLayout before a fractional width is assigned.
     */
    private var lastWidth = 0
    private var lastHeight = 0
    /**
     * Set only by setErrorStatus and read by hasError, so it reflects the last error flag passed
     * in, not whether the error line is visible.
     */
    private var errorShown = false

    private val fieldModel: Field2 = tdField

    override fun getField(): Field2 = fieldModel

    /**
     * Built from the constructor's field and read only through the formErrorModel getter.
     */
    private val formErrorModelSource: FieldErrorState = FieldErrorState(tdField)

    /**
     * Switching status also redraws: Idle hides the error line and restores the title colour,
     * Error fills and shows the error line, and Warning shows the warning text with its own tint.
     * Idle leaves errorShown and the container status as they were, so hasError still reports the
     * last setErrorStatus value.
     */
    var formStatus: FormStatus = FormStatus.Idle
        set(value) {
            field = value
            when (value) {
                is FormStatus.Idle -> {
                    // The transition is started before the visibility change so the layout change
                    // is animated; when the line is already hidden nothing is started.
                    if (errorView.visibility == View.VISIBLE) {
                        beginTransition()
                        errorView.visibility = View.GONE
                    }
                    titleView?.setTextColor(0xff565757.toInt())
                }
                is FormStatus.Error -> {
                    // The message must be set before the status, because setErrorStatus shows the
                    // error line only when its text is non-empty.
                    setErrorMessage(value.message)
                    setErrorStatus(true)
                }
                is FormStatus.Warning -> {
                    setWarningStatus(value.message)
                }
            }
        }

    val titleView: AppCompatTextView?
    val helperTextView: AppCompatTextView?
    val formContainer: FieldContainer
    val errorView: TextView
    /**
     * Lazy so the ancestor search runs on the first transition, when the view is normally
     * attached, instead of inside the constructor where it has no parent yet.
     */
    private val sceneRootForTransition: Lazy<ViewGroup?>

    init {
        // Gives the model a back-reference to its view before any child is built.
        tdField.view = this

        // Children are stacked top to bottom in the order they are added: title, helper,
        // container, error line.
        orientation = VERTICAL
        // The wrapper itself is hidden from accessibility services; the delegate set at the end of
        // init supplies what they see.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        // Runs first so layoutParams and lastWidth are set before any child is added.
        setupContainerMarginPadding(tdField)

        // A title is shown only when it is non-empty and the hide-title option is absent; both
        // other cases leave the title and helper views null.
        if (tdField.title.isNotEmpty() && tdField.params?.contains("TDFieldOptionHideTitle") == true) {
            titleView = null
            helperTextView = null
        } else {
            if (tdField.title.isNotEmpty()) {
                val titleText = tdField.title
                // The helper line is added only when getHelperText returns non-null text, and it
                // is kept out of accessibility traversal.
                val helperText = FieldTextHelper.getHelperText(tdField, context)

                val titleView = TitleView(context, titleText)
                this.titleView = titleView
                addView(titleView)

                val helperTextView = helperText?.let { SubtitleView(context, it) }
                if (helperTextView != null) {
                    addView(helperTextView)
                }
                this.helperTextView = helperTextView
                helperTextView?.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                // The container is not created yet, so this finds no date picker
                datePickerContainer?.onShow()

                // Points the wrapper's accessibility label at the title view's id.
                setLabelFor(titleView.id)
            } else {
                titleView = null
                helperTextView = null
            }
        }

        // Must run after the title views are added so the container sits below them in the
        // vertical stack.
        formContainer = createContainer(viewController)
        // Locked and view-only fields are disabled through a post to mainAct.mainHandler, so the
        // container is disabled later, after the constructor has returned.
        if (tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            mainAct.mainHandler.post {
                disableContainer(this@FormFieldView)
            }
        }
        addView(formContainer as View)

        // createErrorView adds the error line itself, which puts it below the container because
        // the container is added first.
        errorView = createErrorView()
        datePickerContainer?.onShow()

        androidx.core.view.ViewCompat.setAccessibilityDelegate(this, TextInputAccessibility(this, tdField))
        // The transition root is the nearest ancestor with the transitionRoot id, else the direct
        // parent; if neither exists, beginTransition does nothing and changes happen without
        // animation.
        sceneRootForTransition = lazy {
            FocusViewUtils.findAncestorById(this, ViewIds.transitionRoot)
                ?: parent as? ViewGroup
        }
    }

    /**
     * The factory decides the container's concrete type from the field; that type decides which of
     * this class's cast-based helpers have any effect.
     */
    private fun createContainer(viewController: BaseScreen?): FieldContainer {
        return FieldViewFactory.createField(field, mainAct, this, viewController)
    }

    /**
     * Builds the error line hidden, with an icon at the start tinted with the same value that
     * setErrorStatus applies, and a content description from AppStrings.errorDescription.
     */
    private fun createErrorView(): TextView {
        return AppCompatTextView(context).apply {
            // A generated id is needed so setLabelFor below can refer to this view.
            id = View.generateViewId()
            visibility = View.GONE
            compoundDrawablePadding = DimensionUtils.dpToPx(8)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.topMargin = DimensionUtils.dpToPx(4)
                it.leftMargin = DimensionUtils.dpToPx(4)
            }
            setTextColor(0xff181919.toInt())
            applyTypography(CaptionTextStyles.captionRegular)
            setCompoundDrawablesWithIntrinsicBounds(DrawableIds.errorIcon, 0, 0, 0)
            tintCompoundDrawables(0xffc9311a.toInt())
            setOptionalContentDescription(contentDescription = mainAct.resources.getString(AppStrings.errorDescription))
            // Adding and labelling happen inside apply, so callers only keep the returned
            // reference.
            this@FormFieldView.addView(this)
            this@FormFieldView.setLabelFor(this.id)
        }
    }

    /**
     * Locked, view-only and disabled fields, and bypassed empty fields, count as valid before any
     * check runs. Each option present in params adds its check in a fixed order. The regex check
     * calls validateInput only while the result is still true.
     */
    override fun isValid(): Boolean {
        var valid = true

        if (field.params?.contains("TDFieldOptionLocked") == true || field.params?.contains("TDFieldOptionViewOnly") == true) return valid
        if (!isEnabled) return valid

        // Lets a container with bypassIsValid set accept an empty value; text that is not empty
        // still goes through every check.
        if (bypassIsValid && text == "") return valid

        // This is the first check, so the card result becomes the starting value that later checks
        // combine with.
        if (field.params?.contains("TDFieldOptionCreditCard") == true) {
            valid = CardValidator.isValidCardNumber(text)
        }
        if (field.params?.contains("TDFieldOptionYear") == true) {
            valid = valid && isYearValid(this)
        }
        if (field.params?.contains("TDFieldOptionMonth") == true) {
            valid = valid && isMonthValid(this)
        }
        if (field.params?.contains("TDFieldOptionEmail") == true) {
            valid = valid && isEmailValid(this)
        }
        if (field.params?.contains("TDFieldOptionZipCode") == true) {
            valid = valid && isZipCodeValid(this)
        }
        if (field.params?.contains("TDFieldOptionDateOfBirth") == true) {
            valid = valid && isDateValid(this)
        }
        if (field.params?.contains("TDFieldOptionPhoneNumber") == true) {
            valid = isPhoneNumberValid(this)
        }
        if (field.params?.contains("TDFieldOptionTextArea") == true) {
            valid = isTextLengthValid(this)
        }
        if (field.params?.contains("TDFieldOptionAsyncValidation") == true) {
            valid = valid && hasNoAsyncError(this)
        }
        if (field.params?.contains("TDFieldOptionRegexValidation") == true) {
            // Example: if the email check has already failed, validateInput is not called and the
            // result stays false.
            valid = if (valid) {
                field.validateInput(text).first
            } else {
                false
            }
        }
        if (field.params?.contains("TDFieldOptionDateRangeValidation") == true) {
            valid = valid && isDateRangeValid(this)
        }
        if (field.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
            valid = valid && isWithinLengthLimits(this)
        }

        // An empty editable field is never valid
        return if (text.isEmpty()) false else valid
    }

    /**
     * The container status is reset to DEFAULT before the platform clears view focus.
     */
    override fun clearFocus() {
        clearFieldFocus()
        super.clearFocus()
    }

    /**
     * Enabling focus is refused for locked or view-only fields, while disabling always reaches
     * both the container and this view.
     */
    override fun setFocusable(value: Boolean) {
        if (value && (field.params?.contains("TDFieldOptionLocked") == true || field.params?.contains("TDFieldOptionViewOnly") == true)) return

        formContainer.setContainerFocusable(value)
        super.setFocusable(value)
    }

    /**
     * Here only the Locked option blocks enabling touch-mode focus; the container is updated
     * before this view.
     */
    override fun setFocusableInTouchMode(value: Boolean) {
        if (value && field.params?.contains("TDFieldOptionLocked") == true) return

        formContainer.setContainerFocusableInTouchMode(value)
        super.setFocusableInTouchMode(value)
    }

    // The container is toggled, and the view's own enabled state follows it
    override fun setEnabled(enabled: Boolean) {
        formContainer.setContainerEnabled(enabled)
        super.setEnabled(enabled)
    }

    /**
     * Answers from the container's FOCUSED status rather than Android's input focus, so
     * showFocusedStatus, clearFieldFocus and setErrorStatus decide what this returns.
     */
    override fun hasFocus(): Boolean {
        return formContainer.status == FieldContainer.FieldStatus.FOCUSED
    }

    /** Whether the field is being edited, i.e. its container has the FOCUSED status. */
    fun isActive(): Boolean = hasFocus()

    /**
     * Date containers get their calendar button shown again before the activity is told the field
     * was reset.
     */
    fun reset() {
        (formContainer as? DateFieldContainer2)?.showCalendarButton()
        mainAct.onFieldReset()
    }

    /**
     * Adds the measured heights of the title and helper, the container's top margin, and half the
     * container's measured height, rounded. Example: title 40, helper 30, margin 8, container 51
     * gives 78 + 26 = 104. A container that is not a View leaves 70.
     */
    override fun getBaseline(): Int {
        var baseline = 0
        this.titleView?.let { baseline += it.measuredHeight }
        this.helperTextView?.let { baseline += it.measuredHeight }
        ((formContainer as? View)?.let { view ->
            val layoutParams = view.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                baseline += layoutParams.topMargin
            }
            // The block's last expression is its result, which the also below writes back into
            // baseline.
            baseline.toFloat() + (view.measuredHeight / 2f).roundToInt()
        } ?: baseline.toFloat()).also { baseline = it.toInt() }
        return baseline
    }

    /**
     * The base message depends on whether the value is null or empty (a missing-value message) or
     * present (an invalid-value message), using the field's error_missing value when that is a
     * String. A validation error from getValidationError replaces the base message for regex
     * fields and is appended as "message: error" for all others.
     */
    override val fieldErrorMessage: String?
        get() {
            val fieldTitle = AppUtils.formatTitle(fieldModel.title)
            // A field with no value reports as missing even when the other checks have failed.
            val errorMessage = if (getFieldValue().isNullOrEmpty()) {
                val missingMessage = AppUtils.getFieldValue(fieldModel, "error_missing")
                if (missingMessage is String) {
                    missingMessage.localize(fieldTitle)
                } else {
                    "%s field is missing".localize(fieldTitle)
                }
            } else {
                "%s field is invalid".localize(fieldTitle)
            }

            // getValidationError is called up to twice more, so its result is not cached between
            // the check and the use.
            if (getValidationError(this) != null) {
                return if (fieldModel.params.contains("TDFieldOptionRegexValidation")) {
                    getValidationError(this)
                } else {
                    "$errorMessage: ${getValidationError(this)}"
                }
            }
            return errorMessage
        }

    /**
     * Only CLEAR_INPUT is handled: the text is emptied and a dropdown container is moved to index
     * 0. Returning false tells the caller that any other property type was not applied.
     */
    override fun applyProperty(property: ControllerProperty): Boolean {
        return when (property.type) {
            ControllerProperty.Type.CLEAR_INPUT -> {
                text = ""
                setDropdownSelection(0)
                true
            }
            else -> false
        }
    }

    /**
     * Locked and view-only fields never show the focused status; the title is given the same
     * colour that Idle uses.
     */
    fun showFocusedStatus() {
        if (field.params?.contains("TDFieldOptionLocked") == true || field.params?.contains("TDFieldOptionViewOnly") == true) return

        formContainer.status = FieldContainer.FieldStatus.FOCUSED
        titleView?.setTextColor(0xff565757.toInt())
    }

    fun hideErrorView() {
        if (errorView.visibility == View.VISIBLE) {
            beginTransition()
            errorView.visibility = View.GONE
        }
    }

    /**
     * Only a view inside a RelativeLayout is resized: its width becomes a third, two thirds or
     * half of the parent's width minus 1.5 times the field margin, and the first matching option
     * wins.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (parent == null || layoutParams == null || layoutParams !is RelativeLayout.LayoutParams) {
            return
        }

        val viewParent = parent as View
        val width = viewParent.width
        // Fields inside a MultiEntryFieldView use that view's own margin dimension.
        val delta = if (parent is MultiEntryFieldView) {
            mainAct.dimensionOf(Dimens.multiEntryFieldMargin)
        } else {
            mainAct.dimensionOf(Dimens.fieldMargin)
        }

        // Example: a parent width of 900 and a margin of 16 give an adjust of 24, so the widths
        // are 300-24=276 for a third, 600-24=576 for two thirds and 450-24=426 for half.
        val adjust = (delta * 1.5f).roundToInt()
        if (field.params?.contains("TDFieldOptionThirdSize") == true) {
            val ww = (width / 3f).roundToInt()
            val wid = ww - adjust
            // Because onMeasure stores the measured width in lastWidth, this check compares
            // against the latest measured width and writes layoutParams.width only when the two
            // differ.
            if (wid != lastWidth) {
                layoutParams.width = wid
                lastWidth = wid
            }
        } else if (field.params?.contains("TDFieldOptionTwoThirdsSize") == true) {
            val ww = (width / 1.5f).roundToInt()
            val wid = ww - adjust
            if (wid != lastWidth) {
                layoutParams.width = wid
                lastWidth = wid
            }
        } else if (field.params?.contains("TDFieldOptionHalfSize") == true) {
            val ww = (width / 2f).roundToInt()
            val wid = ww - adjust
            if (wid != lastWidth) {
                layoutParams.width = wid
                lastWidth = wid
            }
        }
    }

    /**
     * Records the measured size after every measure pass, replacing any width that onLayout
     * stored.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (lastWidth != measuredWidth || lastHeight != measuredHeight) {
            lastWidth = measuredWidth
            lastHeight = measuredHeight
        }
    }

    /**
     * The ignore, locked and view-only options each make the field non-editable; any other field
     * is editable.
     */
    fun isEditable(): Boolean {
        if (field.params?.contains("TDFieldOptionIgnore") == true) return false
        return if (field.params?.contains("TDFieldOptionLocked") == true || field.params?.contains("TDFieldOptionViewOnly") == true) {
            false
        } else true
    }

    /**
     * The error line becomes visible only when value is true and it already has text; the title
     * colour, the icon tint and the container status follow value even when the line stays hidden.
     */
    override fun setErrorStatus(value: Boolean) {
        errorShown = value
        beginTransition()
        val showError = value && !errorView.text.isNullOrEmpty()
        errorView.visibility = if (showError) View.VISIBLE else View.GONE

        errorView.tintCompoundDrawables(0xffc9311a.toInt())
        titleView?.setTextColor(if (value) 0xffc9311a.toInt() else 0xff565757.toInt())
        // Clearing the error puts the container in DEFAULT, not FOCUSED, even if the field was
        // being edited.
        formContainer.status = if (value) FieldContainer.FieldStatus.ERROR else FieldContainer.FieldStatus.DEFAULT
    }

    override fun setErrorMessage(message: String?) {
        errorView.text = message
    }

    fun hideDatePicker() {
        datePickerContainer?.onHide()
    }

    fun updateLeftIcon(top: Int, bottom: Int, left: Int) {
        (formContainer.leftIcon as? ImageView)?.let { iconView ->
            applyIcon(iconView, top, bottom, left)
        }
    }

    fun showLoading() {
        (progressContainer)?.setLoading(true)
    }

    fun clearFieldFocus() {
        formContainer.status = FieldContainer.FieldStatus.DEFAULT
    }

    fun hideLoading() {
        (progressContainer)?.setLoading(false)
    }

    /**
     * A null warning shows an empty line; the title keeps the normal colour, and the icon uses the
     * warning tint instead of the error tint.
     */
    private fun setWarningStatus(warning: String?) {
        beginTransition()

        errorView.visibility = View.VISIBLE
        errorView.text = warning ?: ""

        errorView.tintCompoundDrawables(0xffaa7605.toInt())
        titleView?.setTextColor(0xff565757.toInt())
        formContainer.status = FieldContainer.FieldStatus.WARNING
    }

    /**
     * Starts from the field-margin and spacing dimensions, changes them for the indent and
     * conditional-dropdown options, then adds the field's padding, converted from dp, on each
     * side. Example: a 16 px margin with the indent option and a left padding that converts to 8
     * px gives a left margin of 40 px.
     */
    private fun setupContainerMarginPadding(tdField: Field2) {
        // Seeds lastWidth with MATCH_PARENT (-1), which no measured width can equal.
        lastWidth = LayoutParams.MATCH_PARENT
        var bottomSpacing = resources.getDimensionPixelSize(Dimens.fieldSpacing)
        var startMargin = resources.getDimensionPixelSize(Dimens.fieldMargin)
        var endMargin = resources.getDimensionPixelSize(Dimens.fieldMargin)

        // Each param is handled in its own turn, so an indent option listed twice doubles the
        // margins twice.
        for (param in tdField.params) {
            when (param) {
                "TDFieldOptionIndent" -> {
                    startMargin *= 2
                    endMargin *= 2
                }
                "TDFieldOptionDropdownConditional" -> {
                    // For a conditional dropdown, only the first one keeps a top gap of one field
                    // spacing, and that gap is dropped when vertical padding is skipped; the
                    // others get no top gap.
                    if (tdField.params?.contains("TDFieldOptionDropdownFirst") == true) {
                        tdField.topMargin = if (tdField.params?.contains("TDFieldOptionSkipVerticalPadding") == true) {
                            0
                        } else {
                            resources.getDimensionPixelSize(Dimens.fieldSpacing)
                        }
                    } else {
                        tdField.topMargin = 0
                    }

                    // These two screens, matched by name, get tighter spacing for a single
                    // conditional dropdown: no bottom spacing on one, and no top margin on the
                    // other.
                    if (tdField.params?.contains("TDFieldOptionSingleConditional") == true) {
                        if (tdField.screen.name == "ConsultationDermIntake") {
                            bottomSpacing = 0
                        }
                    }

                    if (tdField.params?.contains("TDFieldOptionSingleConditional") == true) {
                        if (tdField.screen.name == "AccountProfileEdit") {
                            tdField.topMargin = 0
                        }
                    }
                }
            }
        }

        // The top margin is the converted top padding plus the topMargin stored on the model,
        // which the loop above may have changed.
        val l = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        l.setMargins(
            startMargin + (DimensionUtils.dpToPx(tdField.padding.left)).roundToInt(),
            0 + (DimensionUtils.dpToPx(tdField.padding.top)).roundToInt() + tdField.topMargin,
            endMargin + (DimensionUtils.dpToPx(tdField.padding.right)).roundToInt(),
            bottomSpacing + (DimensionUtils.dpToPx(tdField.padding.bottom)).roundToInt()
        )

        layoutParams = l
    }

    override fun getBottomMargin(): Int = 0

    fun prepareForDisplay() {
    }

    /**
     * Call this before a visibility or layout change on this view so the change is animated inside
     * the scene root.
     */
    fun beginTransition() {
        sceneRootForTransition.value?.let { TransitionManager.beginDelayedTransition(it) }
    }

    override fun hasError(): Boolean {
        return errorShown
    }

    override val formErrorModel: FormErrorModel
        get() = formErrorModelSource.formErrorModel

    /**
     * The value is whatever the container reports, which may differ from the text shown.
     */
    override fun getFieldValue(): String? = formContainer.fieldValue

    /**
     * Values that are not Strings are ignored and leave the container unchanged.
     */
    override fun setFieldValue(value: Any) {
        val stringValue = value as? String ?: return
        formContainer.fieldValue = stringValue
    }

    /**
     * Stored on the container; isValid reads it through this property.
     */
    var bypassIsValid: Boolean
        get() = formContainer.bypassIsValid
        set(value) {
            formContainer.bypassIsValid = value
        }

    /**
     * Non-null only when the container can show loading; showLoading and hideLoading do nothing
     * otherwise.
     */
    private val progressContainer: LoadingFieldView?
        get() = formContainer as? LoadingFieldView

    private val datePickerContainer: TimedFormField?
        get() = formContainer as? TimedFormField

    val title: String
        get() = titleView?.text?.toString() ?: ""

    val helperText: String?
        get() = helperTextView?.text?.toString()

    fun onShown() {
        datePickerContainer?.onShow()
    }

    private fun notifyDropdownChanged() {
        (formContainer as? DropdownFieldContainer)?.notifyChanged()
    }

    private fun disableContainer(view: FormFieldView) {
        view.formContainer.setContainerEnabled(false)
    }

    /**
     * Reads and writes go straight to the container, so the title and helper views never take
     * part.
     */
    var text: String
        get() = formContainer.text
        set(value) {
            formContainer.text = value
        }

    val downArrow: ImageView?
        get() = (formContainer as? DropdownFieldContainer)?.downArrow as? ImageView

    fun setEditTextActionListener(listener: EditableFieldContainer.EditTextActionListener?) {
        (formContainer as? EditableFieldContainer)?.editTextActionListener = listener
    }

    fun setOnDeactivatedListener(listener: EditableFieldContainer.DeactivatedListener) {
        (formContainer as? EditableFieldContainer)?.onDeactivatedListener = listener
    }

    fun setDropDownSelectedListener(listener: IndexListener) {
        (formContainer as? DropdownFieldContainer)?.dropDownSelectedListener = listener
    }

    /**
     * Runs the Idle setter first, which hides any error line, then marks the container FOCUSED
     * without the locked check that showFocusedStatus has.
     */
    fun clearStatusAndFocus() {
        formStatus = FormStatus.Idle
        formContainer.status = FieldContainer.FieldStatus.FOCUSED
    }

    /**
     * The dropdown is notified only when refresh is true and the container is a dropdown.
     */
    fun refreshDropdown(refresh: Boolean) {
        if (!refresh) return
        notifyDropdownChanged()
    }

    /**
     * The arrow is removed from statusContainer, so it has an effect only when the arrow is a
     * direct child of that group.
     */
    fun removeDownArrow() {
        downArrow?.let {
            statusContainer.removeView(it)
        }
    }

    fun setTimeInterval(interval: Float) {
        datePickerContainer?.setTimeInterval(interval)
    }

    /**
     * The cast is not checked, so the container's statusContainer must be a ViewGroup or this
     * getter throws.
     */
    val statusContainer: ViewGroup
        get() = formContainer.statusContainer as ViewGroup

    fun setClickListener(listener: View.OnClickListener) {
        setOnClickListener(listener)
    }

    fun setItemChangedListener(listener: FieldContainer.ItemChangedListener) {
        formContainer.itemChangedListener = listener
    }

    fun setOnAsyncValidationListener(listener: TrackingListener) {
        formContainer.asyncValidationListener = listener
    }

    /**
     * Null for any container that is not a dropdown, as with the other cast-based getters below.
     */
    val dropDown: DropDownView?
        get() = (formContainer as? DropdownFieldContainer)?.dropDown

    val editText: EditText?
        get() = (formContainer as? EditableFieldContainer)?.textInputView

    fun setDropdownSelection(index: Int) {
        (formContainer as? DropdownFieldContainer)?.setDropdownSelection(index)
    }

    /**
     * The cast is not checked, so the container's left icon must be an ImageView.
     */
    val leftIcon: ImageView
        get() = formContainer.leftIcon as ImageView

    val closeButton: ImageView?
        get() = (formContainer as? EditableFieldContainer)?.closeButton as? ImageView

    /**
     * Only the plain characters reach the container, because toString drops the spans.
     */
    fun setDecoratedText(spb: SpannableStringBuilder) {
        setTextValue(spb.toString())
    }

    fun setTextValue(text: String) {
        this.text = text
    }

    /**
     * The title keeps the same colour value that the Idle status restores; setErrorStatus and
     * showFocusedStatus change it later.
     */
    private class TitleView(context: Context, title: String) : AppCompatTextView(context) {

        init {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            applyTypography(
                CaptionTextStyles.captionMedium
            )
            setTextColor(0xff565757L.toInt())
            text = title
        }
    }

    private class SubtitleView(context: Context, subtitle: String) : AppCompatTextView(context) {
        init {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            applyTypography(
                ParagraphTextStyles.smallRegular
            )
            setTextColor(0xff565757L.toInt())
            text = subtitle
        }
    }

    /**
     * Closed set of display states consumed by the formStatus setter; Error always carries a
     * message, Warning may not.
     */
    sealed class FormStatus {

        object Idle : FormStatus()

        data class Error(val message: String) : FormStatus()

        /**
         * The constructor is protected, so Warning instances cannot be created from outside this
         * hierarchy; equality compares the message, as a data class would.
         */
        class Warning protected constructor() : FormStatus() {
            val message: String? = null

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Warning) return false
                return message == other.message
            }

            override fun hashCode(): Int {
                return message!!.hashCode()
            }

            override fun toString(): String {
                return "Warning(message=$message)"
            }
        }
    }

    /**
     * Factory functions for building field views from a model or from a single value.
     */
    companion object Factory {
        /**
         * Returns the result of adding the view to root. Marking the screen's first responder
         * happens before the view is added, so the controller holds it even when adding fails.
         */
        fun attach(
            activityBase: MainActivity2,
            root: ViewGroup,
            field: Field2,
            index: Int,
            viewController: BaseScreen
        ): Boolean {
            val fieldView = create(activityBase, field, viewController)

            if (field.params?.contains("TDFieldOptionFirstResponder") == true) {
                viewController.firstResponder = fieldView
            }

            val viewAdded = FieldLayoutRenderer.addFieldToGroup(activityBase, root, index, fieldView, field)
            // Padding is applied separately only for ConstraintLayout roots, after the view has
            // been added.
            if (root is ConstraintLayout) {
                FieldLayoutRenderer.applyFieldPadding(activityBase, field)
            }
            return viewAdded
        }

        /**
         * Builds a throwaway field model from the value and placeholder, then goes through the
         * same constructor path as create.
         */
        @JvmStatic
        fun createFromValue(activityBase: MainActivity2, value: String, placeholder: String, viewController: BaseScreen?): FormFieldView {
            val field = FieldViewFactory.createAdditionalValueField(value, placeholder)
            return create(activityBase, field, viewController)
        }

        @JvmStatic
        fun create(activityBase: MainActivity2, field: Field2, viewController: BaseScreen?): FormFieldView {
            return FormFieldView(activityBase, viewController, field)
        }
    }
}
