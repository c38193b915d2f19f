/*
 * Sorts a card number into a brand by its leading digits, then checks its digit count against that
 * brand's allowed lengths. detectCardType reads prefixes of the raw string. isValidLength counts
 * digits after stripping other characters and switches on the detected type. isValidCardNumber
 * joins that with AppUtils.isValidDigits.
 */
package app.ui

import app.db.DrawableIds
import app.format2.stripNonDigits

/**
 * Simple class to handle the naive self-detection and validation of the card number (length and algorithm)
 */
object CardValidator {
    private val firstIcon = DrawableIds.firstCardIcon
    private val secondIcon = DrawableIds.secondCardIcon
    private val thirdIcon = DrawableIds.thirdCardIcon
    private val fourthIcon = DrawableIds.fourthCardIcon

    fun getThirdIconRes(): Int {
        return thirdIcon
    }

    fun getFourthIconRes(): Int {
        return fourthIcon
    }

    fun getSecondIconRes(): Int {
        return secondIcon
    }

    fun getFirstIconRes(): Int {
        return firstIcon
    }

    enum class CardType {
        VISA, MASTERCARD, AMEX, DISCOVER, UNKNOWN
    }

    @JvmStatic
    fun detectCardType(cardNumber: String): CardType {
        // Strings shorter than two characters, the empty string included, can carry no checked
        // prefix, so they are UNKNOWN.
        if (cardNumber.length < 2) {
            return CardType.UNKNOWN
        }

        // VISA: starts with 4
        val prefix1 = cardNumber.substring(0, 1).toIntOrNull()
        // toIntOrNull gives null for a non-digit character, which skips this check instead of
        // throwing.
        if (prefix1 == 4) {
            return CardType.VISA
        }

        // Checks run from the shortest prefix to the longest, and the first match wins. For
        // "6011…" the prefixes 6, 60 and 601 miss, and 6011 returns DISCOVER.
        val prefix2 = cardNumber.substring(0, 2).toIntOrNull()
        if (prefix2 != null) {
            // MASTERCARD: ranges 51-55
            if (prefix2 in 51..55) {
                return CardType.MASTERCARD
            }

            // AMEX: starts with 34 or 37
            if (prefix2 == 34 || prefix2 == 37) {
                return CardType.AMEX
            }

            if (prefix2 == 65) {
                return CardType.DISCOVER
            }
        }

        if (cardNumber.length >= 3) {
            val prefix3 = cardNumber.substring(0, 3).toIntOrNull()
            // DISCOVER: range 644 - 649
            if (prefix3 != null && prefix3 in 644..649) {
                return CardType.DISCOVER
            }
        }

        // DISCOVER: starts with 6011
        if (cardNumber.length >= 4) {
            val prefix4 = cardNumber.substring(0, 4).toIntOrNull()
            if (prefix4 == 6011) {
                return CardType.DISCOVER
            }
        }

        if (cardNumber.length >= 6) {
            // Prefixes come from the string as given, so a separator in the first six characters
            // makes this prefix null. For example, "622126…" matches but "6221 26…" falls through
            // to UNKNOWN.
            val prefix6 = cardNumber.substring(0, 6).toIntOrNull()
            // DISCOVER: range 622126 - 622925
            if (prefix6 != null && prefix6 in 622126..622925) {
                return CardType.DISCOVER
            }
        }

        return CardType.UNKNOWN
    }

    @JvmStatic
    fun isValidLength(cardNumber: String): Boolean {
        // Only digits are counted, so "4111 1111 1111 1111" counts 16 and passes as VISA.
        val len = cardNumber.stripNonDigits().length
        return when (detectCardType(cardNumber)) {
            CardType.VISA -> len == 13 || len == 16
            CardType.MASTERCARD -> len == 16
            CardType.AMEX -> len == 15
            CardType.DISCOVER -> len in 16..19
            // An unrecognised prefix still passes for any length from 12 to 19 digits.
            CardType.UNKNOWN -> len in 12..19
        }
    }

    @JvmStatic
    fun isValidCardNumber(cardNumber: String): Boolean {
        // The && short-circuits, so the length check runs only after the digit check passes.
        return AppUtils.isValidDigits(cardNumber) && isValidLength(cardNumber)
    }
}
