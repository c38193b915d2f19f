/*
 * Validates a form field's text against rules picked by the field's params and its field_data
 * JSON, giving either a pass/fail boolean or an error message. validateDateRange is the shared
 * core: it parses the text with the field's date format, checks an approximate age in days against
 * optional lower and upper bounds and a past-date rule, and returns a validity flag with an
 * optional message. isDateRangeValid and getDateRangeErrorMessage each take one half of that pair.
 * getValidationError chooses the message for an invalid field by checking params in a fixed order,
 * so the first matching option decides the text.
 */
@file:JvmName("FieldValidatorsKt")

package factory

import android.text.TextUtils
import app.format2.localize
import app.format2.localizeOrFormat
import app.format2.validateInput
import app.ui.AppUtils
import app.ui.DebugLog
import app.ui.getDateFormat
import app.ui.getMaxLength
import app.ui.getMinLength
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.form.text.field.container.BaseTextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.LengthLimitedField
import org.json.JSONObject
import java.util.regex.Pattern

internal fun validateDateRange(host: FormFieldView): Pair<Boolean, String?> {
    val fieldData = host.field.data.get("field_data")
    // A missing field_data, or one that is not a JSONObject, leaves dateRangeValidation null, so
    // only parsing decides the result.
    val dateRangeValidation = fieldData?.let { if (it is JSONObject) it.optJSONObject("date_range_validation") else null }
    try {
        val formatODate = getDateFormat(host.field)
        val pickerDate = org.joda.time.format.DateTimeFormat.forPattern(formatODate).parseDateTime(host.text)
        val ld = pickerDate.toLocalDate()
        val now = org.joda.time.LocalDate.now()
        val age = org.joda.time.Years.yearsBetween(ld, now).years
        // Age is counted in whole years and then scaled, so the bounds are compared in 365-day
        // years: someone who turned 30 gives 10950, which passes a lower bound of 6570.
        val days = age * 365
        if (dateRangeValidation != null) {
            if (dateRangeValidation.has("lower")
                    && days < dateRangeValidation.optInt("lower")) {
                return Pair(false, dateRangeValidation.optString("lower_error"))
            } else if (dateRangeValidation.has("upper")
                    && days >= dateRangeValidation.optInt("upper")) {
                return Pair(false, dateRangeValidation.optString("upper_error"))
            }
            // Check if the date is in the future
            if (host.field?.params?.contains("TDFieldOptionPastDate") == true) {
                // The order is (ld, now), so a date after today gives a negative count, which
                // counts as a future date.
                val diff = org.joda.time.Days.daysBetween(ld, now)
                if (diff.isLessThan(org.joda.time.Days.ZERO)) {
                    if(dateRangeValidation.has("future_date_error")) {
                        return Pair(false, dateRangeValidation.optString("future_date_error"))
                    }
                    // A future date with no configured message is still rejected, just without
                    // text.
                    return Pair(false, null)
                }
            }
        }
        return Pair(true, null)
    } catch (e: Exception) {
        if(dateRangeValidation != null
                && dateRangeValidation.has("invalid_date_error")) {
            if(e is org.joda.time.IllegalFieldValueException) {
                val bound = e.upperBound.toInt()
                // Only out-of-range errors whose upper bound is between 28 and 30 get
                // invalid_date_error; any other parse failure falls through to an invalid result
                // with no message.
                if(bound >= 28 && bound <= 30) // Date boundary exceeded
                    return Pair(false, dateRangeValidation.optString("invalid_date_error"))
            }
        }
    }
    return Pair(false, null)
}

internal fun getValidationError(host: FormFieldView): String? {
    // A valid field always yields null; for an invalid one the first matching param below decides
    // the message, and if none matches the result is still null.
    if(!host.isValid()) {

        if(host.field?.params?.contains("TDFieldOptionRegexValidation") == true) {
            return host.field.validateInput(host.text).second
        }
        // Async field validation provides a specific message to show
        if(host.field?.params?.contains("TDFieldOptionAsyncValidation") == true) {
            val container = host.formContainer as? com.gardafen.members.sdk.views.form.text.field.container.BaseTextFieldContainer
            return container?.asyncValidationError
        }

        // Date of birth with a missing or wrong year
        val text = host.fieldValue
        if (host.field?.params?.contains("TDFieldOptionDateOfBirth") == true
                && AppUtils.countOccurrences(text, "/") == 2) {
            // This takes everything after the last slash, so with "12/05/19" the result is
            // "19", which is 2 characters and gets the 4-digit message.
            val result = text?.substring(text.lastIndexOf("/") + 1)
            if (result.isNullOrEmpty())
                return "Year is missing".localize()
            // Trimming drops spaces and control characters first, so "2024 " still counts as 4
            // digits.
            val trimmed = result.trim { it <= ' ' }
            if (trimmed.length != 4)
                return "Year must have 4 digits".localize()
        }

        // Date range with custom error messages
        if (host.field?.params?.contains("TDFieldOptionDateRangeValidation") == true) {
            return getDateRangeErrorMessage(host)
        }
        if (host.field?.params?.contains("TDFieldOptionPhoneNumber") == true) {
            return getPhoneFormatError(host)
        }
    }
    return null
}

private fun getPhoneFormatError(host: FormFieldView): String?
{
    val int = host.field?.params?.contains("TDFieldOptionPhoneInternationalFormat") == true
    val example = if (int) "00 00 00 00" else "(000) 000-0000"
    // The example shown depends only on whether the international option is set, not on the
    // configured phonePattern.
    return "Expected format %s.".localizeOrFormat(example)
}

internal fun isWithinLengthLimits(host: FormFieldView): Boolean {
    // Missing limits fall back to 0 and Int.MAX_VALUE, and the range is inclusive: with min 2 and
    // max 5, "abc" passes.
    val minLen = getMinLength(host.field) ?: 0
    val maxLen = getMaxLength(host.field) ?: Int.MAX_VALUE
    val len = host.text.length
    return len in minLen..maxLen
}

internal fun isDateRangeValid(host: FormFieldView): Boolean {
    val (valid, _) = validateDateRange(host)
    return valid
}

internal fun isDateValid(host: FormFieldView): Boolean {
    // The international pattern puts the day first; both forms accept "-", space, "/" or "." as
    // separators and years 1900 to 2099, so "31/12/1999" passes only in international mode.
    val expression = if(host.field?.params?.contains("TDFieldOptionInternationalFormat") == true)
        "^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d$"
    else
          "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d$"
    val pattern = Pattern.compile(expression)
    val matcher = pattern.matcher(host.text)
    return matcher.matches()
}

internal fun isPhoneNumberValid(host: FormFieldView): Boolean {
    var expression = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$"
    val fieldData = host.field.data.get("field_data")
    if (fieldData is JSONObject) {
        // optString gives an empty string when the key is absent, which the next check replaces
        // with the default pattern, so "(234) 567-8901" matches by default.
        expression = fieldData.optString("phonePattern")
        if(expression.length == 0)
            expression = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$"
    }
    DebugLog.info(host, "Phone pattern" + expression)
    val pattern = Pattern.compile(expression)
    val matcher = pattern.matcher(host.text)
    return matcher.matches()
}

internal fun isTextLengthValid(host: FormFieldView): Boolean {
    // A container without length limits fails the check outright rather than passing.
    val textField = host.formContainer as? LengthLimitedField ?: return false

    val minLen = textField.minLen ?: 0
    val maxLen = textField.maxLen
    val len = host.text.length
    // Without a maximum only the minimum is enforced, and a missing minimum counts as 0.
    if (maxLen != null) {
        if(minLen > len || maxLen < len) {
            return false
        }
    } else if(len < minLen) {
        return false
    }
    return true
}

internal fun hasNoAsyncError(host: FormFieldView): Boolean {
    // A container of another type gives a null error, so the field passes this check.
    val container = host.formContainer as? BaseTextFieldContainer
    val error = container?.asyncValidationError
    return error == null
}

internal fun getDateRangeErrorMessage(host: FormFieldView): String? {
    val (_, error) = validateDateRange(host)
    return error
}

internal fun isEmailValid(host: FormFieldView) : Boolean {
    return !TextUtils.isEmpty(host.text) && android.util.Patterns.EMAIL_ADDRESS.matcher(host.text).matches()
}

internal fun isMonthValid(host: FormFieldView) : Boolean {
    // Two digits are required, so "5" fails while "05" and "00" pass.
    val expression = "^(00|01|02|03|04|05|06|07|08|09|10|11|12)$"
    val pattern = Pattern.compile(expression)
    val matcher = pattern.matcher(host.text)
    return matcher.matches()
}

internal fun isYearValid(host: FormFieldView) : Boolean {
    // Accepts only four-digit years from 2000 to 2999.
    val expression = "^2[0-9]{3}$"
    val pattern = Pattern.compile(expression)
    val matcher = pattern.matcher(host.text)
    return matcher.matches()
}

internal fun isZipCodeValid(host: FormFieldView) : Boolean {
    // Accepts a 5-digit code or the 5+4 form such as "12345-6789".
    val expression = "^\\d{5}$|^\\d{5}-\\d{4}$"
    val pattern = Pattern.compile(expression)
    val matcher = pattern.matcher(host.text)
    return matcher.matches()
}
