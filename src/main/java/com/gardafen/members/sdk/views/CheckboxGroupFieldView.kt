/*
 * Builds a vertical form field that shows one checkbox per option of a field definition, with an
 * optional title, dividers, horizontal row and error label. The constructor adds the children in a
 * fixed order. Each option's view is stored both on the option and in `checkboxesByName`.
 * Validation, value reading and writing, and controller properties all read checkbox state back
 * through those two links. Behaviour is switched by flag strings in `field.params`: agreement,
 * optional, array or full-bool values, horizontal layout, dividers and hidden title. Error display
 * is driven by `setErrorMessage`/`setErrorStatus` or by controller properties, and checking any
 * box hides a visible error label.
 */
package com.gardafen.members.sdk.views

import properties.AccessibilityTarget
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import app.ui.DimensionUtils
import app.format2.applyTypography
import app.format2.localize
import app.format2.localizeOrFormat
import app.format2.isFlagSet
import app.format2.tintCompoundDrawables
import app.layout.CaptionTextStyles
import app.layout.FieldLayoutRenderer
import org.json.JSONArray
import org.json.JSONObject
import app.events.ControllerProperty
import app.db.ColorIds
import app.db.Dimens
import app.db.DrawableIds
import app.db.ViewIds
import app.screens.ControllerActions
import app.ui.AppUtils
import app.ui.FieldErrorState
import app.ui.FormField
import app.ui.FormFieldValidator
import app.ui.findAncestorById
import app.ui.DebugLog

/**
 * Acts as the form field, accessibility target and validator for one field. Subclasses can
 * override `createCheckbox` to supply a different option view.
 */
open class CheckboxGroupFieldView(
    activity: MainActivity,
    field: Field2,
    controller: ControllerActions
) : LinearLayout(activity), FormField, AccessibilityTarget, FormFieldValidator {
    protected val activity: MainActivity = activity
    private val field: Field2 = field
    protected val controller: ControllerActions = controller
    private val fieldHelper: FieldErrorState = FieldErrorState(field)
    @JvmField
    val checkboxesByName: MutableMap<String, FieldOptionView> = LinkedHashMap<String, FieldOptionView>()
    private var errorStatus: Boolean = false
    /**
     * Starts as this view. `addInnerLayout` swaps it for the inner row, so only the checkboxes
     * move into the row; title, dividers and error label stay in this view.
     */
    private var container: ViewGroup = this
    private val horizontalLayout: Boolean = field.params?.contains("TDFieldOptionHorizontalLayout") == true
    /**
     * Ends up holding the view of the last option created. The agreement value reports this view's
     * checked state as "accepted".
     */
    var checkbox: FieldOptionView? = null
        private set
    private var titleLabel: FormTextLabelTextView? = null
    private var errorLabel: AppCompatTextView? = null
    private var errorMessage: String? = null

    /**
     * Computed once: the nearest ancestor with the scene-root id, otherwise the direct parent. A
     * null result makes transitions a no-op.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        findAncestorById(ViewIds.sceneRoot) ?: this.parent as? ViewGroup
    }

    /**
     * The optional flag cancels the agreement flag. With both flags set, the group is treated as
     * an ordinary optional group.
     */
    private val isAgreement: Boolean = field.params?.contains("TDFieldOptionIsAgreement") == true && field.params?.contains("TDFieldOptionIsOptional") != true

    /**
     * Order matters. The bottom divider becomes the first child, the inner row must exist before
     * the checkboxes are added, and the error label is added last so it sits below the options.
     */
    init {
        // Links the definition back to this view; the agreement branch of `getFieldValue` reads it
        // through `field.view`.
        field.view = this
        setOrientation(VERTICAL)
        setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        addBottomDivider()
        addTitle()
        if (horizontalLayout) {
            addInnerLayout()
        }
        addCheckboxes()
        createErrorLabel()
    }

    /**
     * Used in error texts and the error model. A non-empty title wins, then the localized
     * agreement placeholder, then the raw field name.
     */
    private fun getFieldTitle(): String =
        field.title?.takeIf { it.isNotEmpty() } ?: if (isAgreement) "Required agreement".localizeOrFormat() else field.name


    /**
     * Builds a full-width line of divider height. It is hidden from accessibility and focus so
     * screen readers skip it.
     */
    private fun createDivider(marginBottom: Int): View {
        val v = View(activity)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, v.getResources().getDimensionPixelSize(Dimens.dividerHeight))
        lp.bottomMargin = marginBottom
        v.setLayoutParams(lp)
        v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        v.setFocusable(false)
        v.setBackgroundColor(ResourcesCompat.getColor(v.getResources(), ColorIds.divider, null))
        return v
    }

    /**
     * The label starts hidden and only becomes visible through `updateErrorVisibility`.
     * `setLabelFor` ties this group to the label's id.
     */
    private fun createErrorLabel() {
        val label = AppCompatTextView(getContext())
        label.setId(View.generateViewId())
        label.setVisibility(View.GONE)
        label.compoundDrawablePadding = DimensionUtils.dpToPx(8)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.bottomMargin = DimensionUtils.dpToPx(8)
        label.setLayoutParams(lp)
        label.setTextColor(0xFF181919.toInt())
        label.applyTypography(CaptionTextStyles.captionRegular)
        label.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.errorIcon, 0, 0, 0)
        label.tintCompoundDrawables(0xFFC9311A.toInt())
        setLabelFor(label.getId())
        addView(label)
        errorLabel = label
    }

    /**
     * Expects `createCheckbox` to return a view whose layout params are margin params, because the
     * horizontal branch casts them.
     */
    private fun addCheckboxes() {
        for (option in field.options) {
            val checkboxField = createCheckbox(option)
            // In the horizontal row, each option wraps its content and keeps 16dp after it, so
            // options sit side by side.
            if (horizontalLayout) {
                val params = checkboxField.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.width = LayoutParams.WRAP_CONTENT
                params.marginEnd = DimensionUtils.dpToPx(16)
                checkboxField.setLayoutParams(params)
            }
            container.addView(checkboxField)
            option.view = checkboxField
            checkboxesByName.put(option.name, checkboxField)

            checkboxField.updateAccessibility()

            // Only checking a box hides the label. Unchecking does nothing, and the error flags on
            // the individual option views are left as they are.
            checkboxField.addCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                if (isChecked && errorLabel?.visibility == VISIBLE) {
                    updateErrorVisibility(false)
                }
            })

            // Runs after every option, including the last one, so a divider also follows the final
            // item.
            setFiledOptionItemSeparator(option)

            checkbox = checkboxField
        }
    }

    /**
     * A plain `LinearLayout` defaults to horizontal orientation, which produces the row.
     */
    private fun addInnerLayout() {
        val layout = LinearLayout(getContext())
        addView(layout)
        container = layout
    }

    /**
     * The option must carry its parent field, otherwise `!!` throws. The divider goes into this
     * view, and it is skipped in horizontal mode.
     */
    private fun setFiledOptionItemSeparator(option: FieldOption) {
        val params = option.field!!.params
        if (params != null && params.contains("TDFieldOptionShowDividerBetweenItems") && !horizontalLayout) {
            val v = createDivider(getResources().getDimensionPixelSize(Dimens.itemDividerMargin))
            addView(v)
        }
    }

    /**
     * `titleLabel` stays null when there is no title or it is hidden, so later colour changes on
     * the title are skipped.
     */
    private fun addTitle() {
        if (!field.title.isBlank() && field.params?.contains("TDFieldOptionHideTitle") != true) {
            val title = FormTextLabelTextView(activity)
            title.setText(field.title.orEmpty())
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            lp.bottomMargin = title.getResources().getDimensionPixelSize(Dimens.titleBottomMargin)
            title.setLayoutParams(lp)
            title.setTextColor(0xFF565757.toInt())
            title.applyTypography(CaptionTextStyles.captionMedium)
            addView(title)
            titleLabel = title
        }
    }

    /**
     * When dividers between items are also enabled, the item margin is used so the spacing matches
     * those dividers.
     */
    private fun addBottomDivider() {
        if (field.params?.contains("TDFieldOptionHasBottomDivider") != true) return

        val marginDimension =
            if (field.params?.contains("TDFieldOptionShowDividerBetweenItems") == true) Dimens.itemDividerMargin
            else Dimens.bottomDividerMargin

        addView(createDivider(getResources().getDimensionPixelSize(marginDimension)))
    }

    /**
     * The transition starts before the changes so the label's appearance animates; the title turns
     * red while an error shows.
     */
    private fun updateErrorVisibility(error: Boolean) {
        beginTransition()
        errorLabel?.visibility = if (error) VISIBLE else GONE
        titleLabel?.setTextColor(if (error) 0xFFC9311A.toInt() else 0xFF565757.toInt())
    }

    /**
     * Agreement requires every option view to report valid, so an empty agreement group passes.
     * Optional always passes. Otherwise at least one box must be checked, so an empty required
     * group fails.
     */
    override fun isValid(): Boolean {
        if (this.isAgreement) return this.areAllOptionsValid()
        val isOptional = this.field.params?.contains("TDFieldOptionIsOptional") == true
        if (isOptional) return true
        return this.checkboxesByName.values.any { it.isCheckBoxChecked }
    }

    fun areAllOptionsValid(): Boolean {
        return checkboxesByName.values.all { it.isValid() }
    }

    override fun getField(): Field2 = field

    /**
     * A single option with blank text gets no bottom margin; every other layout gets the standard
     * field margin.
     */
    override fun getBottomMargin(): Int {
            if (this.field.options.size == 1 && this.field.options.first().text.isBlank()) return 0
            return getResources().getDimensionPixelSize(Dimens.fieldBottomMargin)
        }

    /**
     * A failing agreement uses the `validation_error_string` field value when it is a string,
     * otherwise a text chosen by field name.
     */
    override val fieldErrorMessage: String?
        get() {
            if (isAgreement) {
                if (!areAllOptionsValid()) {
                    return (AppUtils.getFieldValue(this.field, "validation_error_string") as? String) ?: when (this.field.name) {
                        "terms_of_service", "termsAndConditions" ->
                            "Please confirm that you agree ${"to the Terms and Conditions and Privacy Policy in order to continue.".localize()}"
                        "sharing_phi_disclosure" ->
                            "Please confirm that you agree to Acme Health's ${"health information release policy in order to continue.".localize()}"
                        else -> "Please accept the required agreements in order to continue.".localize()
                    }
                }
                return null
            } else {
                // A non-agreement group without params is treated as required.
                if (this.field.params?.contains("TDFieldOptionIsOptional") == true) return null
            }
            // Example: a required group titled "Colors" with nothing checked gets the localized
            // "Colors must have at least one selected item."
            return if (isValid()) null
            else "%s must have at least one selected item.".localize(getFieldTitle())
        }

    /**
     * Returns one of three shapes, checked in this order: a list of checked option texts, an
     * agreement map, or a per-option flag map.
     */
    override fun getFieldValue(): Any? {
            if (this.field.params?.contains("TDFieldOptionReturnArray") == true) {
                val selectedOptions = this.field.options
                    .filter { (it.view as? FieldOptionView)?.isCheckBoxChecked == true }

                return selectedOptions.map { it.text }
            }

            // Checks the raw agreement flag, not `isAgreement`, so an optional agreement with
            // action data also takes this branch.
            if (this.field.params?.contains("TDFieldOptionIsAgreement") == true) {
                val group = this.field.view
                if (group is CheckboxGroupFieldView && this.field.action?.data != null) {
                    val payload = HashMap<String, Any>()
                    // `optInt` yields 0 for a missing id, so the payload then carries "0".
                    payload["agreement_id"] = this.field.action.data.optInt("agreement_id").toString()
                    payload["accepted"] = group.checkbox?.isCheckBoxChecked ?: false
                    return mapOf(this.field.name to payload)
                }
            }

            // Example: option a checked and b not, with the full-bool flag set, gives {a: "YES",
            // b: "NO"}; without the flag it gives {a: "Y", b: "N"}.
            val result: MutableMap<String, String> = HashMap<String, String>()
            for (option in this.field.options) {
                val optionView = option.view as? FieldOptionView
                val returnStringBool = (this.field.params?.contains("TDFieldOptionReturnFullBool") == true)
                val isChecked = (optionView?.isCheckBoxChecked == true)

                val value = when {
                    isChecked && returnStringBool -> "YES"
                    isChecked -> "Y"
                    returnStringBool -> "NO"
                    else -> "N"
                }

                result[option.name] = value
            }
            return result
        }

    /**
     * Only a `HashMap` is accepted. Keys that match no option are ignored, and values of any other
     * type uncheck the option.
     */
    override fun setFieldValue(value: Any?) {
            if (value !is HashMap<*, *>) return
            for (key in value.keys) {
                if (key !is String) continue
                val entryValue = value[key]
                var checked = false
                if (entryValue is String) {
                    // A plain string entry is compared with the configured "yes" value
                    val useFull = this.field.params?.contains("TDFieldOptionReturnFullBool") == true
                    // Must match the current format. For example, "Y" under the full-bool flag
                    // does not count as checked.
                    checked = entryValue == if (useFull) "YES" else "Y"
                } else if (entryValue is HashMap<*, *>) {
                    // A map entry carries the agreement state under "accepted"
                    val accepted = entryValue["accepted"]
                    if (accepted is Boolean) {
                        checked = accepted
                    }
                }
                setOptionChecked(checked, key)
            }
        }


    override val formErrorModel: FormErrorModel
        get() = FormErrorModel(this.field, getFieldTitle())

    /**
     * Returns whether the property was handled.
     */
    override fun applyProperty(property: ControllerProperty): Boolean {
        when (property.type) {
            ControllerProperty.Type.IS_SELECTED -> {
                // Parsing is strict after lowercasing, so "TRUE" is accepted but "yes" or "1"
                // makes the property unhandled.
                val selected = property.value?.lowercase()?.toBooleanStrictOrNull() ?: return false
                val data = property.data ?: return false
                val optionName = data.readValue<String>("fieldOptionName") ?: return false
                return setOptionChecked(selected, optionName)
            }
            ControllerProperty.Type.IS_ERROR_STATUS -> {
                // Set before the value is parsed, so it stays set even if parsing then fails.
                isFlagSet = true
                val isError = property.value?.lowercase()?.toBooleanStrictOrNull() ?: return false
                val optionName = property.data?.readValue<String>("fieldOptionName")
                // A missing option name applies to all options. No message is passed, so the
                // label's text is cleared and the label is hidden.
                setOptionErrorStatus(isError, optionName)
                return true
            }
            ControllerProperty.Type.CLEAR_INPUT -> {
                // Unchecks each checked box through `setChecked`, so the checked-change listeners
                // still fire.
                for (checkboxField in checkboxesByName.values) {
                    if (checkboxField.isCheckBoxChecked) {
                        checkboxField.setChecked(false)
                    }
                }
                return true
            }
            else -> return false
        }
    }

    /** Reads a typed value for the key, logging and returning null when it cannot be read. */
    private inline fun <reified T : Any> JSONObject.readValue(key: String): T? {
        // A missing key or a JSON null returns null without logging.
        if (!has(key) || isNull(key)) return null
        try {
            // Dispatches on the reified class. org.json getters can coerce values, and any
            // exception they throw is logged and turned into null.
            return when (T::class) {
                Boolean::class -> getBoolean(key) as? T
                Double::class -> getDouble(key) as? T
                Int::class -> getInt(key) as? T
                Long::class -> getLong(key) as? T
                String::class -> getString(key) as? T
                JSONObject::class -> getJSONObject(key) as? T
                JSONArray::class -> getJSONArray(key) as? T
                else -> {
                    DebugLog.error(this, "Unsupported JSON type [${T::class.simpleName}]")
                    null
                }
            }
        } catch (e: Exception) {
            DebugLog.error(this, e.message)
        }
        return null
    }

    private fun beginTransition() {
        val sceneRoot = this.sceneRootForTransition ?: return
        TransitionManager.beginDelayedTransition(sceneRoot)
    }

    /**
     * Keeps the flag for `hasError` and reuses the stored message. Call `setErrorMessage` first
     * for the label to show text.
     */
    override fun setErrorStatus(error: Boolean) {
        errorStatus = error
        setOptionErrorStatus(error, null, this.errorMessage)
    }

    override fun setErrorMessage(message: String?) {
        this.errorMessage = message
    }

    /**
     * A null or empty name targets every option. Only option views that currently fail their own
     * check are changed, even when clearing.
     */
    private fun setOptionErrorStatus(error: Boolean, optionName: String?, message: String? = null) {
        val affectedOptions: List<FieldOption> = field.options
            .filter { option ->
                optionName.isNullOrEmpty() || option.name == optionName
            }
        val optionViews = affectedOptions
            .mapNotNull { it.view as? FieldOptionView }
            .filter { !it.isValid() }

        optionViews.forEach { it.setErrorStatus(error) }

        errorLabel?.text = message
        // The label is shown only when there is both an error and a message.
        updateErrorVisibility(error && message != null)
    }

    override fun hasError(): Boolean {
        return errorStatus
    }

    override fun clear() {
    }

    fun refresh() {
        titleLabel?.applyTypography(CaptionTextStyles.captionMedium)
        for (entry in checkboxesByName.entries) {
            entry.value.refresh()
        }
    }

    /**
     * Override point for other option views; the default builds checkbox-mode option views bound
     * to this group.
     */
    protected open fun createCheckbox(optionDef: FieldOption): FieldOptionView {
        return FieldOptionView.create(
            this,
            this.activity,
            this.controller,
            optionDef,
            FieldOptionView.CheckMode.MODE_CHECKBOX
        )
    }


    /** Clears the error state of every checkbox that currently has one. */
    open fun clearCheckboxErrors(selectedCheckboxView: FieldOptionView?) {
        field.options
            .mapNotNull { it.view as? FieldOptionView }
            .filter { it.hasErrorStatus }
            .forEach {  it.setErrorStatus(false) }
    }

    /**
     * Acts on the first option with a matching name whose view is a `FieldOptionView`.
     * `setChecked` runs only when the state differs. Returns true once such an option is found,
     * even without a change.
     */
    fun setOptionChecked(checked: Boolean, optionName: String): Boolean {
        for (option in field.options) {
            if (option.name == optionName && option.view is FieldOptionView) {
                val checkboxField = option.view as FieldOptionView
                if (checked && !checkboxField.isCheckBoxChecked) {
                    checkboxField.setChecked(true)
                } else if (!checked && checkboxField.isCheckBoxChecked) {
                    checkboxField.setChecked(false)
                }
                return true
            }
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Padding is reapplied on every attach, not only on the first one.
        FieldLayoutRenderer.applyFieldPadding(activity, field)
    }


    companion object {
        var containerTag: String = "formCheckboxContainer"
            private set

        /**
         * Builds the view and inserts it at `index` through the renderer. Padding is applied
         * whether or not the insertion succeeded, and the renderer's result is returned.
         */
        fun show(
            activity: MainActivity,
            container: ViewGroup,
            field: Field2,
            index: Int,
            controller: ControllerActions
        ): Boolean {
            val fieldView = CheckboxGroupFieldView(activity, field, controller)
            val added = FieldLayoutRenderer.addFieldToGroup(activity, container, index, fieldView, field)
            FieldLayoutRenderer.applyFieldPadding(activity, field)

            return added
        }
    }
}
