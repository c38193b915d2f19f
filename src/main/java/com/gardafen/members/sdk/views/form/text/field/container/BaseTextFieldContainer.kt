/*
 * A horizontal form-field row whose status, icons and value all follow option flags on its Field2:
 * view-only, locked, optional, search and async validation. Setting status first applies those
 * flags, then updates the background drawable and calls a per-status hook for subclasses; DEFAULT
 * and FOCUSED also update the activity's focus flag and the parent FormFieldView. Subclasses
 * supply the text, icons and value storage, while fieldValue reads through resolveSearchValue, so
 * search fields map the shown text back to a stored value. The async validator is built on first
 * use and drives the icons, the loading state and screen-reader announcements through four
 * callbacks.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.CheckmarkView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.FormFieldView.FormStatus
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import factory.FieldIconFactory
import org.json.JSONArray
import app.db.Dimens
import app.db.ViewIds
import app.chat.BaseScreen
import app.ui.StyleStateDrawable
import app.ui.StyleStateDrawable.ViewState
import app.ui.TrackingListener
import app.ui.AppUtils
import app.ui.hasParam
import app.ui.DimensionUtils
import app.format2.localize
import app.format2.localizeOrEmpty
import app.format2.tintForStatus
import app.field.AsyncFieldValidator

abstract class BaseTextFieldContainer(
    protected val tdField: Field2,
    protected val mainAct: MainActivity2,
    protected val controller: BaseScreen?,
) : LinearLayout(mainAct), FieldContainer {

    /**
     * Built on first access rather than during construction, so its callbacks capture an instance
     * whose icons init has already created.
     */
    private val asyncValidator: AsyncFieldValidator by lazy { createAsyncValidator() }

    // Ends a validation run: loading off, form error hidden, listener notified, result announced.
    private fun finishValidation(message: String, gen: Long) {
        (this as? LoadingFieldView)?.setLoading(false)
        (parent as? FormFieldView)?.hideErrorView()
        asyncValidationListener?.logEvent(gen, asyncValidationError)
        // Announced for screen readers, since the result otherwise appears only as an icon change.
        announceForAccessibility(message)
    }

    /**
     * Created in init for every field, but made visible only when status becomes VIEW_ONLY.
     */
    protected val lockedIcon: View
    /**
     * Both stay null unless the field has TDFieldOptionAsyncValidation, so every use goes through
     * ?. calls.
     */
    protected val iconDone: CheckmarkView?
    protected val iconAsyncValidationError: ImageView?
    protected val backgroundStateList: StyleStateDrawable

    /**
     * Null while the validator holds no message, and the error icon's tap handler then does
     * nothing.
     */
    val asyncValidationError: String?
        get() = asyncValidator.errorMessage

    /**
     * Initialised from TDFieldOptionIsOptional and can be reassigned later.
     */
    override var bypassIsValid: Boolean = tdField.hasParam("TDFieldOptionIsOptional")

    protected open fun startAsyncValidation() {
        // Passes the current fieldValue, already mapped for search fields.
        asyncValidator.scheduleValidation(fieldValue)
    }

    protected open fun triggerAsyncCheck() {
        // Unlike startAsyncValidation, this hands the value to validateIfChanged.
        asyncValidator.validateIfChanged(fieldValue)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The setter still forces VIEW_ONLY or DISABLED when options demand it, so enabling a
        // locked field leaves it DISABLED.
        status = if (!enabled) FieldStatus.DISABLED else FieldStatus.DEFAULT
    }

    /**
     * The initial value bypasses the setter, so no background state or hook runs until status is
     * assigned; applyViewOnlyStatus does that for view-only fields.
     */
    override var status: FieldStatus = if (tdField.hasParam("TDFieldOptionViewOnly")) {
        FieldStatus.VIEW_ONLY
    } else {
        FieldStatus.DEFAULT
    }
        set(value) {
            // View-only and locked options take precedence over the requested status
            val newValue = when {
                tdField.hasParam("TDFieldOptionViewOnly") -> FieldStatus.VIEW_ONLY
                tdField.hasParam("TDFieldOptionLocked") -> FieldStatus.DISABLED
                else -> value
            }
            field = newValue

            when (newValue) {
                FieldStatus.DEFAULT -> {
                    backgroundStateList.applyState(ViewState.DEFAULT)
                    onStatusDefault()
                    // DEFAULT and FOCUSED both write the activity's single focus flag, so the
                    // field that changed status last decides its value.
                    mainAct.hasFocusedField = false
                    setFormStatus(FormStatus.Idle)
                }
                FieldStatus.WARNING -> {
                    backgroundStateList.applyState(ViewState.WARNING)
                    onStatusWarning()
                }
                FieldStatus.ERROR -> {
                    backgroundStateList.applyState(ViewState.ERROR)
                    onStatusError()
                }
                FieldStatus.FOCUSED -> {
                    backgroundStateList.applyState(ViewState.FOCUSED)
                    mainAct.hasFocusedField = true
                    onStatusFocused()
                    (parent as? FormFieldView)?.formStatus = FormStatus.Idle
                }
                FieldStatus.VIEW_ONLY -> {
                    backgroundStateList.applyState(ViewState.LOCKED)
                    // Hides every status child, including the async icons added by addStatusIcons,
                    // before showing the lock icon.
                    statusContainer?.children?.forEach { it.visibility = View.GONE }
                    this.lockedIcon.visibility = View.VISIBLE
                    onStatusViewOnly()
                }
                FieldStatus.DISABLED -> {
                    backgroundStateList.applyState(ViewState.DISABLED)
                    // Unlike VIEW_ONLY, this hides the status icons without showing the lock icon.
                    statusContainer?.children?.forEach { it.visibility = View.GONE }
                    onStatusDisabled()
                }
            }
        }

    private fun initLayout() {
        val contentH = resources.getDimensionPixelSize(Dimens.fieldHeight)
        // Every instance gets the same fixed id.
        id = ViewIds.fieldContainer
        orientation = HORIZONTAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentH).apply {
            topMargin = DimensionUtils.dpToPx(8)
        }
    }

    /**
     * Adds nothing unless async validation is on, in which case both icons exist; the error icon
     * goes in before the done icon. Calling it again with the icons still attached throws, since a
     * view can have only one parent.
     */
    protected fun addStatusIcons(container: ViewGroup) {
        if (tdField.hasParam("TDFieldOptionAsyncValidation")) {
            container.addView(iconAsyncValidationError)
            container.addView(iconDone)
        }
    }

    protected fun applyViewOnlyStatus() {
        if (tdField.hasParam("TDFieldOptionViewOnly")) {
            // Reassigning VIEW_ONLY runs the setter's side effects, which the initial property
            // value skipped.
            status = FieldStatus.VIEW_ONLY
        }
    }

    // Validates a prefilled value of an editable async-validated field
    protected fun validateAsync() {
        // Checks the text stored in tdField, not this view, to decide whether there is a prefilled
        // value; fieldValue is then validated only if it is non-null.
        if (tdField.hasParam("TDFieldOptionAsyncValidation") &&
            !tdField.hasParam("TDFieldOptionLocked") &&
            !tdField.hasParam("TDFieldOptionViewOnly") &&
            tdField.text.isNotEmpty()
        ) {
            fieldValue?.let { asyncValidator.validate(it) }
        }
    }

    /**
     * Reads and writes differ: get maps search text to a value, set hands the value unchanged to
     * the subclass.
     */
    override var fieldValue: String?
        get() = resolveSearchValue()
        set(value) {
            setInternalValue(value)
        }

    protected abstract fun setInternalValue(value: String?)

    /**
     * Subclasses override this to supply a raw value other than the shown text.
     */
    protected open fun getBaseValue(): String? = text

    protected open fun resolveSearchValue(): String? {
        val raw = getBaseValue()
        if (!tdField.hasParam("TDFieldOptionSearch")) return raw

        // Strips the space and the localized current-location suffix, so "Home" followed by that
        // suffix matches an entry whose text is "Home".
        val displayText = text.replace(" ${"current_location".localize()}", "")
        val searchData = AppUtils.getFieldValue(tdField, "search_data")
        // Entries are used only when search_data is a JSONArray; any other type falls through to
        // raw.
        if (searchData is JSONArray) {
            for (i in 0 until searchData.length()) {
                val entry = searchData.optJSONObject(i) ?: continue
                val textValue = entry.optString("text")
                // The first entry with non-empty text equal to displayText wins; optString returns
                // an empty string if it has no value key.
                if (textValue.isNotEmpty() && displayText == textValue) {
                    return entry.optString("value")
                }
            }
        }
        // With no match, the raw base value is returned, not the stripped display text.
        return raw
    }

    /**
     * The first lambda hides both icons and turns loading on; each of the others ends a run
     * through finishValidation, one playing the done animation and two showing the error icon.
     */
    private fun createAsyncValidator() = AsyncFieldValidator(
        tdField, controller,
        { gen, value ->
            asyncValidationListener?.logError(gen, value)
            iconDone?.visibility = View.GONE
            iconAsyncValidationError?.visibility = View.GONE
            (this as? LoadingFieldView)?.setLoading(true)
        },
        { gen, _ ->
            iconDone?.visibility = View.GONE
            iconAsyncValidationError?.visibility = View.VISIBLE
            finishValidation("Validation Failed.".localizeOrEmpty(), gen)
        },
        { gen, _ ->
            iconAsyncValidationError?.visibility = View.GONE
            // Leaves iconDone's visibility to startAnimation, after it was hidden when the run
            // started.
            iconDone?.startAnimation()
            finishValidation("Validated Successfully.".localizeOrEmpty(), gen)
        },
        { gen, _ ->
            iconDone?.visibility = View.GONE
            iconAsyncValidationError?.visibility = View.VISIBLE
            finishValidation("Validation Failed".localizeOrEmpty(), gen)
        },
    )

    // Error icon; a tap shows the async validation error
    private fun createErrorIcon(): ImageView =
        FieldIconFactory.createPrefixIcon(context).apply {
            // A tap shows the error only while the validator holds a message.
            setOnClickListener {
                val asyncError = asyncValidationError
                if (asyncError != null) {
                    mainAct.showErrorMessage(asyncError)
                }
            }
            // Makes this container the accessibility label for the icon, using the icon's id.
            this@BaseTextFieldContainer.setLabelFor(id)
        }

    /**
     * No-op hooks that the status setter calls, each after the background state has changed.
     */
    protected open fun onStatusFocused() {}
    protected open fun onStatusDefault() {}
    protected open fun onStatusWarning() {}
    protected open fun onStatusError() {}
    protected open fun onStatusDisabled() {}
    protected open fun onStatusViewOnly() {}

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace)
        return drawableState.tintForStatus(status)
    }

    /**
     * Receives start and result events from the validator callbacks; while null they go
     * unreported.
     */
    override var asyncValidationListener: TrackingListener? = null

    abstract override var itemChangedListener: FieldContainer.ItemChangedListener?

    abstract override val leftIcon: View?

    abstract override val statusContainer: ViewGroup?

    abstract override var text: String

    override fun setContainerEnabled(enabled: Boolean) {
        // Goes through setEnabled so that the status reset happens as well.
        this.setEnabled(enabled)
    }

    abstract override fun setContainerFocusableInTouchMode(focusable: Boolean)

    abstract override fun setContainerFocusable(focusable: Boolean)

    /**
     * Does nothing when the parent is not a FormFieldView.
     */
    protected fun setFormStatus(status: FormStatus) {
        (parent as? FormFieldView)?.formStatus = status
    }

    /**
     * Falls back to Idle when the parent is not a FormFieldView.
     */
    protected fun getFormStatus(): FormStatus = (parent as? FormFieldView)?.formStatus ?: FormStatus.Idle

    /**
     * backgroundStateList is assigned only at the end of this block, so nothing earlier in
     * construction may run the status setter or setEnabled.
     */
    init {
        initLayout()
        lockedIcon = FieldIconFactory.createOverlayIcon(context)
        if (tdField.hasParam("TDFieldOptionAsyncValidation")) {
            iconDone = FieldIconFactory.createMarginedView(context)
            iconAsyncValidationError = createErrorIcon()
        } else {
            iconDone = null
            iconAsyncValidationError = null
        }

        // The same drawable object is set as the background and later updated by the status setter
        // through applyState.
        backgroundStateList = StyleStateDrawable.StyleFactory.create()
        background = backgroundStateList
    }
}
