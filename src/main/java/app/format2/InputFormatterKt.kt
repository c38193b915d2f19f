/*
 * Top-level String extensions that clean and format text typed into form fields (card numbers,
 * expiry and other dates, phone numbers, ZIP codes, small counts) and look up localized strings.
 * Most formatters first reduce the input to its digits with stripNonDigits or truncateToTenChars,
 * then re-insert separators by length. They return null when the input can't be accepted. localize
 * goes through ApiInstance.listener, and localizeDatePattern, localizeOrFormat and localizeOrEmpty
 * rely on it returning null when no listener is set.
 */
@file:JvmName("InputFormatterKt")

package app.format2

import android.content.Context
import app.ui.AppUtils
import app.ui.CardValidator
import app.ui.ColorUtils
import app.ui.DebugLog
import com.gardafen.members.sdk.SdkCore as ApiInstance
import com.gardafen.members.sdk.data.Field2
import java.util.Calendar
import java.util.Locale

/**
 * Null, blank or "null"-containing names give null before the color lookup runs.
 */
fun String.getResourceIdOrNull(context: Context): Int? {
    if (this.isValidText().not()) return null
    return ColorUtils.colorFromName(context, this)

}

/**
 * Builds an MM/YY-style value from the digits typed so far, for example "1225" gives "12/25",
 * while "120" and "1200" both give "12/" because a year of zero is dropped.
 */
fun String.formatExpiry(): String? {
    val only = this.stripNonDigits()

    // An input with no digits yields an empty string rather than null, so a cleared field stays
    // valid.
    if (only.isEmpty()) return ""

    return when (only.length) {
        in 1..2 -> only.normalizeMonth()
        in 3..4 -> {
            val mm = only.substring(0, 2).normalizeMonth() ?: return null
            val year = only.substring(2).toIntOrNull()

            if (year != null) {
                if (year == 0) "$mm/" else "$mm/$year"
            } else mm + "/"
        }

        else -> null
    }
}

/**
 * Keeps only the first ten digits, so "(555) 123-45678" gives "5551234567".
 */
fun String.truncateToTenChars(): String {
    var s = this.stripNonDigits()
    if (s.length > 10) s = s.substring(0, 10)
    return s
}

/**
 * Checks a partly typed date after an edit at start that replaced removed characters, and adds or
 * drops the "/" separator; any out-of-range part makes the result null.
 */
fun String.formatDateInput(start: Int, removed: Int, tdField: Field2): String? {
    val changesText = this.substring(start, start + removed)
    val builder = StringBuilder(this)

    // Logic here handles if a "/" get added when it shouldn't be
    if (changesText.isEmpty()) {
        val addedText = this.substring(start)
        if (addedText == "/" && builder.isNotEmpty()) {
            builder.deleteCharAt(builder.length - 1)
        }
    } else if (builder.length == 2 || builder.length == 5) {
        builder.append("/")
    }

    val parts = builder.toString().split("/")
    val currentYear = Calendar.getInstance()[Calendar.YEAR]

    val isValid = arrayOf(true)

    // try to determine which value is the month value and which is the day value
    var monthPart2: String? = null
    var dayPart: String? = null

    // The international option reads the first part as the day and the second as the month, so
    // "31/12" is day 31, month 12.
    val international = tdField.params?.contains("TDFieldOptionInternationalFormat") == true

    if (parts.isNotEmpty()) {
        if (international) dayPart = parts[0].trim { it <= ' ' } else monthPart2 = parts[0].trim { it <= ' ' }
    }

    if (parts.size >= 2) {
        if (international) monthPart2 = parts[1].trim { it <= ' ' } else dayPart = parts[1].trim { it <= ' ' }
    }

    // A one-digit month above 1 can't start a valid month, so "2" fails while "1" waits for a
    // second digit.
    if (monthPart2 != null) {
        if (
            (monthPart2.length == 1
                    && AppUtils.parseIntOrZero(monthPart2) > 1) ||
            (monthPart2.length > 2 ||
                    (monthPart2.length == 2
                            && (AppUtils.parseIntOrZero(monthPart2) > 12
                            || AppUtils.parseIntOrZero(monthPart2) < 1)))
        ) {
            isValid[0] = false
        }
    }
    // Same idea for days: a single digit above 3 is rejected, so "4" fails but "3" may still
    // become 30 or 31.
    if (dayPart != null && dayPart!!.isNotEmpty()) {
        if (if (dayPart!!.length == 1) AppUtils.parseIntOrZero(dayPart!!) > 3
            else dayPart!!.length > 2 || AppUtils.parseIntOrZero(dayPart!!) > 31 || AppUtils.parseIntOrZero(dayPart!!) < 1
        ) {
            isValid[0] = false
        }
    }

    var yearStr: String? = null
    if (parts.size >= 3) {
        yearStr = parts[2].trim { it <= ' ' }
        // A partial year is compared with the same-length prefix of the current year, so a year
        // that is already in the future fails even before all four digits are typed.
        if (yearStr.isNotEmpty()) {
            if (yearStr.length > 4 || AppUtils.parseIntOrZero(yearStr) > AppUtils.parseIntOrZero(
                    currentYear.toString().substring(
                        0,
                        yearStr.length
                    )
                ) || AppUtils.parseIntOrZero(yearStr) < 1
            ) {
                isValid[0] = false
            }
        }
    }

    return if (isValid[0]) builder.toString() else null
}

/**
 * Spaces are removed and then put back by card type. AMEX uses groups of 4-6-5 and is capped at 17
 * characters. Other known types use groups of four, capped at 19 characters, so 16 digits give
 * "1234 5678 9012 3456".
 */
fun String.formatCardNumber(cardType: CardValidator.CardType): String {
    val stripped = " ".toRegex().replace(this, "")
    val n = stripped.length
    var output = this
    // With four digits or fewer no branch assigns output, so the text is returned as it was given.
    if (cardType === CardValidator.CardType.AMEX) {
        if (n > 10) {
            output = ("${stripped.substring(0, 4)} ${stripped.substring(4, 10)} "
                    + stripped.substring(10))
        } else if (n > 4) {
            output = stripped.substring(0, 4) + " " + stripped.substring(4)
        }

        // don't allow more than 15 digits (plus spacers: XXXX XXXXXX XXXXX)
        if (output.length > 17) {
            output = output.substring(0, 17)
        }
    } else if (cardType === CardValidator.CardType.UNKNOWN) {
        output = stripped
    } else {
        if (n > 12) {
            output = ("${stripped.substring(0, 4)} " + "${stripped.substring(4, 8)} "
                    + "${stripped.substring(8, 12)} " + stripped.substring(12))
        } else if (n > 8) {
            output = ("${stripped.substring(0, 4)} " + "${stripped.substring(4, 8)} "
                    + stripped.substring(8))
        } else if (n > 4) {
            output = stripped.substring(0, 4) + " " + stripped.substring(4)
        }

        // up to 16 digits (plus spacers: XXXX XXXX XXXX XXXX)
        if (output.length > 19) {
            output = output.substring(0, 19)
        }
    }
    return output
}


/**
 * Empty or invalid words add nothing but still use up a slot, so "alpha  beta" splits into
 * "alpha", "" and "beta" and gives just "A".
 */
fun String?.getInitials(count: Int = 2): String {
    if (this.isNullOrEmpty()) return ""
    return this.trim().split(" ").map { str ->
        when {
            str.isValidText().not() -> ""
            else -> str.firstOrNull() ?: ""
        }
    }.take(count).joinToString("").uppercase(Locale.ROOT)
}


/**
 * Returns null and logs an error when no listener is registered; callers use that null to fall
 * back.
 */
fun String.localize(vararg params: Any?): String? {
    val activityHelper = ApiInstance.listener ?: run {
        DebugLog.error(
            this,
            "String [$this] can't be localized as ApiInstance.listener is null"
        )
        return null
    }
    return activityHelper.getLocalizedString(this, *params)
}

/**
 * Accepts "0" through "12" exactly as typed, and also a bare "0" while the user is still typing.
 * It rejects a leading "00", a leading "0" with more than two digits, values above 12, and digit
 * runs too long for Int.
 */
fun String.normalizeMonth(): String? {
    val only = this.stripNonDigits()
    if (only.isEmpty()) return ""

    if (!((only.startsWith("0") && only.length > 2) || only.startsWith("00"))) {
        val n = only.toIntOrNull() ?: return null
        if (n <= 12) {
            return only // keep as typed (no auto-zero)
        }
    }

    return null // invalid
}


/**
 * If either label can't be localized, the text is returned unchanged.
 */
fun String.localizeDatePattern(): String {
    val mmddyyyyLabel = "MM/DD/YYYY".localize() ?: return this
    val mmddDdyyyyLabel = "M M / D D / Y Y Y Y".localize() ?: return this
    return if (this.contains(mmddyyyyLabel))
        this.replace(mmddyyyyLabel, mmddDdyyyyLabel)
    else this
}


fun String.stripNonDigits(): String =
    this.replace(Regex("[^0-9]"), "")


/**
 * Counts at most ten digits through getDigitCount. International numbers allow eight digits in
 * pairs ("12 09 56 21"), and others are shaped as "(123) 456-7890".
 */
fun String.formatPhone(tdField: Field2): String? {
    val n = this.getDigitCount()
    val isInternational = tdField.params?.contains("TDFieldOptionPhoneInternationalFormat") == true

    if (n > 10 || (isInternational && n > 8)) return null

    val local = this.truncateToTenChars()

    return when {
        isInternational -> {
            when {
                n <= 2 -> local // "12"
                n <= 4 -> local.substring(0, 2) + " " + local.substring(2)      // "12 09"
                n <= 6 -> local.substring(0, 2) + " " + local.substring(2, 4) + " " +
                        local.substring(4)        // "12 09 56"
                else -> local.substring(0, 2) + " " + local.substring(2, 4) + " " +
                        local.substring(4, 6) + " " + local.substring(6) // "12 09 56 21"
            }
        }

        else -> {
            when {
                n == 0 -> ""
                // Fewer than four digits only get the opening parenthesis, so "12" shows as "(12".
                n < 4 -> "(" + local
                n < 7 -> "(" + local.substring(0, 3) + ") " + local.substring(3) // (123) 456
                else -> "(" + local.substring(0, 3) + ") " + local.substring(
                    3,
                    6
                ) + "-" + local.substring(6)
            }
        }
    }
}

/**
 * Empty text passes. Otherwise it must be a positive integer of one to four digits, so "0", "-5"
 * and "12345" all give null.
 */
fun String.validateDigitsUpTo4(): String? {
    if (isEmpty()) return this
    val value = toIntOrNull() ?: return null
    val numberOfDigits = getDigitCount()
    return if (numberOfDigits in 1..4 && value > 0) this else null
}

/**
 * Up to five digits are returned as they are, and six to nine digits get a hyphen after the fifth,
 * as in "123456789" becoming "12345-6789".
 */
fun String.formatZip(): String? {
    val n = this.getDigitCount()
    if (n > 9) return null

    val local = this.stripNonDigits()

    return when {
        n < 6 -> local
        n == 6 -> local.substring(0, 5) + "-" + local.substring(5)
        else -> local.substring(0, 5) + "-" + local.substring(5)
    }
}


/**
 * Since the text is cut to ten digits first, the result is never more than 10.
 */
fun String.getDigitCount(): Int {
    val local = this.truncateToTenChars()
    return local.count { it.isDigit() }
}

/**
 * Any text containing "null" in any case, such as "Nullable", counts as invalid.
 */
fun String?.isValidText(): Boolean {
    return when {
        this.isNullOrBlank() -> false
        else -> !this.lowercase(Locale.ROOT).contains("null")
    }
}


/**
 * If localization gives null, the string is used as a format pattern with the same arguments.
 */
fun String.localizeOrFormat(vararg params: Any?): String {
    // each param is passed as its own format argument
    return localize(*params) ?: String.format(this, *params)
}

fun String.localizeOrEmpty(vararg params: Any?): String {
    return localize(*params) ?: ""
}
