/*
 * Validates the current screen's form and returns the errors to show. collectFormErrors flattens
 * the screen fields, keeps one field per group, then checks each field that can display errors.
 * Flagged views report their existing error, while validator views get a name-based rule for card
 * expiry or passwords, fall back to their own message, and have their error state set.
 */
package app.screen

import android.view.View
import app.format2.isFlagSet
import app.format2.localize
import app.ui.AppUtils
import app.ui.FormFieldValidator
import app.ui.ErrorDisplay
import app.ui.flattenFields
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormErrorModel
import com.gardafen.members.sdk.views.FormFieldView
import java.util.Calendar

class FormValidator(private val vcDataProvider: ViewControllerDataProvider) {
    private val screenData get() = vcDataProvider.screenData
    private val fieldViews get() = vcDataProvider.fieldViews
    private val request get() = vcDataProvider.request

    /**
     * Needs both the month and the year view, and flags only a month earlier than the current one
     * in the current year, e.g. 3 this year when it is now May.
     */
    private fun validateExpiryMonth(field: Field2, maybeView2: View?): String? {
        val view = field.view as? FormFieldView ?: return null
        val view2 = maybeView2 as? FormFieldView ?: return null
        // Calendar.MONTH is zero-based, so +1 gives 1 for January.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val expirationMonth = AppUtils.parseIntOrZero(view.fieldValue)
        val expirationYear = AppUtils.parseIntOrZero(view2.fieldValue)
        if (expirationYear == currentYear && expirationMonth < currentMonth) {
            return "Your credit card is expired.".localize()
        }
        return null
    }

    /**
     * Accepts years from the current year through ten years ahead; in year Y, Y-1 is expired and
     * Y+11 is invalid.
     */
    private fun validateExpiryYear(field: Field2): String? {
        val view = field.view as? FormFieldView ?: return null
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val expirationYear = AppUtils.parseIntOrZero(view.fieldValue)
        if (expirationYear < currentYear) {
            return "Your credit card is expired.".localize()
        }
        if (expirationYear > currentYear + 10) {
            return "Expiration year is invalid.".localize()
        }
        return null
    }

    /**
     * Compares this field's text with that of the field named password; when neither view is a
     * FormFieldView, both texts are null and pass.
     */
    private fun validatePasswordConfirmation(field: Field2): String? {
        val password = Field2.getFieldByName(screenData.fields, "password")
        val text1 = (password?.view as? FormFieldView)?.text
        val text2 = (field.view as? FormFieldView)?.text
        if (text1 != text2) {
            return "Password Confirmation does not match Password.".localize()
        }
        return null
    }

    private fun validatePasswordNotUsername(field: Field2): String? {
        // only checked while the form also shows a password confirmation field
        if (!fieldViews.containsKey("password_confirmation")) {
            return null
        }
        val password = (field.view as? FormFieldView)?.text
        // Takes the username from the form first, else from the request params; a params value
        // that is not a String fails the cast and counts as absent.
        val username = when {
            fieldViews.containsKey("username") -> (fieldViews["username"] as? FormFieldView)?.text
            request?.params?.containsKey("username") == true ->
                try {
                    request?.params?.get("username") as String?
                } catch (e: Exception) {
                    null
                }
            else -> null
        }
        // Flags a password that contains the username, e.g. username ann with password ann123.
        if (!username.isNullOrEmpty() &&
            !password.isNullOrEmpty() &&
            password.contains(username)
        ) {
            return "Password cannot contain the word your username".localize()
        }
        return null
    }

    /**
     * Each call also sets or clears the error state of validator views, so it is not read-only.
     */
    fun collectFormErrors(): MutableList<FormErrorModel> {
        val errors = mutableListOf<FormErrorModel>()
        val screenApiFields = mutableMapOf<String, Field2>()
        screenData.fields.flatMap { it.flattenFields() }.forEach {
            val view = it.view
            val fieldGroupName = AppUtils.getFieldValue(it, "groupName") as? String
            if (fieldGroupName.isNullOrEmpty()) {
                screenApiFields[it.name] = it
            } else {
                // Within a group the first field is kept, and a later one replaces it only when
                // the kept view shows no error and the new one does.
                val existingField = screenApiFields[fieldGroupName]
                val existingView = existingField?.view
                if ((existingView as? ErrorDisplay)?.hasError() == false && view is ErrorDisplay && view.hasError() ||
                    existingField == null
                ) {
                    screenApiFields[fieldGroupName] = it
                }
            }
        }
        val fieldsThatAreErrorDisplay = screenApiFields.filterValues {
            val v = it.view
            v is ErrorDisplay
        }
        fieldsThatAreErrorDisplay.forEach { (key, field) ->
            var fieldId = key
            val fieldView = field.view as ErrorDisplay
            // No rule runs for flagged views; an existing error is reported, and groupErrorMessage
            // replaces the key as the error id when set.
            if (field.view.isFlagSet) {
                if (fieldView.hasError()) {
                    val errorMessage = AppUtils.getFieldValue(field, "groupErrorMessage") as? String
                    if (errorMessage != null) {
                        fieldId = errorMessage
                    }
                    errors.add(FormErrorModel(field, fieldId))
                }
            } else if (fieldView is FormFieldValidator) {
                // The rule is chosen by field name; each expiry-month name is paired with the year
                // view that shares its prefix.
                var errorString: String? = when (field.name) {
                    "exp_month" ->
                        validateExpiryMonth(field, fieldViews["exp_year"])
                    "billing.exp_month" ->
                        validateExpiryMonth(field, fieldViews["billing.exp_year"])
                    "cc_info.exp_month" ->
                        validateExpiryMonth(field, fieldViews["cc_info.exp_year"])
                    "exp_year" ->
                        validateExpiryYear(field)
                    "billing.exp_year" ->
                        validateExpiryYear(field)
                    "cc_info.exp_year" ->
                        validateExpiryYear(field)
                    "password_confirmation" ->
                        validatePasswordConfirmation(field)
                    "password" ->
                        validatePasswordNotUsername(field)
                    else -> null
                }
                // A rule's message takes priority; the view's own message is used only when the
                // view is invalid and no rule fired.
                if (!fieldView.isValid() && errorString.isNullOrEmpty()) {
                    errorString = fieldView.fieldErrorMessage
                }
                // Either failure marks the view and adds its error model; otherwise the error
                // status is cleared, so fields that were fixed lose their error.
                if (!fieldView.isValid() || !errorString.isNullOrEmpty()) {
                    fieldView.setErrorMessage(errorString)
                    fieldView.setErrorStatus(true)
                    errors += fieldView.formErrorModel
                } else {
                    fieldView.setErrorStatus(false)
                }
            }
        }
        return errors
    }

    companion object
}
