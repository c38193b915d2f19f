/*
 * Checks text input against a field's regex_validation rules and returns a pair of a pass flag
 * and, on failure, the failing rule's error message. Null or empty input fails with no message,
 * and a field whose property is not a JSON array passes.
 */
package app.format2

import android.util.Pair
import app.ui.AppUtils
import com.gardafen.members.sdk.data.Field2
import org.json.JSONArray
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

fun Field2.validateInput(input: String?): Pair<Boolean, String?> {
    if (input == null || input.isEmpty())
        return Pair(false, null)

    // check regex_validation property
    val regexProp = AppUtils.getFieldValue(this, "regex_validation")

    if (regexProp !is JSONArray)
        return Pair(true, null)

    val validations = JsonArrayUtils.toJsonObjectList(regexProp)

    // Rules are checked in array order, and the first broken rule decides the result, so later
    // rules are never reached.
    mainLoop@ for (validation in validations) {
        val pattern = validation.optString("pattern")

        if (pattern.isEmpty())
            continue

        val javaPattern: Pattern
        try {
            javaPattern = Pattern.compile(pattern)
        } catch (e: PatternSyntaxException) {
            // patterns that do not compile are skipped
            continue@mainLoop
        }

        // find() matches anywhere in the input, so an unanchored pattern such as \d passes "a1"
        // for a find rule.
        val matches = javaPattern.matcher(input).find()

        // any type other than "find" and "inverse_find" always fails
        fun isValid(): Boolean = when (validation.optString("type")) {
            "find" -> !matches
            "inverse_find" -> matches
            else -> true
        }

        // isValid() is true when the rule is broken: a find rule whose pattern does not occur, or
        // an inverse_find rule whose pattern does.
        if (isValid()) {
            return Pair(false, validation.optString("error"))
        }
    }
    return Pair(true, null)
}
