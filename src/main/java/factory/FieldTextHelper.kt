/*
 * Supplies the text shown around a form field and switches a text input between showing and
 * masking its characters. getHelperText and getPlaceholderText read a Field2's params and data and
 * return a string, or null when nothing applies. showPasswordState and hidePasswordState flip the
 * input's transformation method, swap the paired button's image and rebuild its spoken
 * description.
 */
package factory

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.db.ColorIds
import app.db.DrawableIds
import app.format2.localize
import app.format2.localizeOrEmpty
import app.ui.getFieldData
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2

object FieldTextHelper {

    fun getHelperText(tdField: Field2, context: Context): String? {
        val placeholdercolor = if (!SdkCore.loadPixelSize()) ContextCompat.getColor(context, ColorIds.HINT_COLOR) else 0

        val fieldData = tdField.getFieldData()
        val helperText = fieldData?.optString("helperText")?.takeIf { it.isNotEmpty() }

        // A non-empty helperText from the field data wins; otherwise the first matching option
        // below picks a format hint, so a field with both the date-of-birth and month options gets
        // the date-of-birth mask.
        return helperText ?: when {
            tdField.params?.contains("TDFieldOptionDateOfBirth") == true -> {
                // The international option only swaps day and month order: with it the hint reads
                // DD / MM / YYYY, without it MM / DD / YYYY.
                if (tdField.params?.contains("TDFieldOptionInternationalFormat") == true)
                    "DD / MM / YYYY".localize()
                else
                    "MM / DD / YYYY".localize()
            }
            // A phone field flagged with the international phone option falls through to the month
            // and year checks, and to null if neither matches.
            tdField.params?.contains("TDFieldOptionPhoneNumber") == true &&
                    tdField.params?.contains("TDFieldOptionPhoneInternationalFormat") != true -> {
                SpannableStringBuilder("(000) 000-0000").apply {
                    setSpan(ForegroundColorSpan(placeholdercolor), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(placeholdercolor), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(placeholdercolor), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }.toString()
            }
            tdField.params?.contains("TDFieldOptionMonth") == true -> "MM".localize()
            tdField.params?.contains("TDFieldOptionYear") == true -> "YYYY".localize()
            else -> null
        }
    }

    // A non-blank placeholder wins; otherwise empty placeholders get a format mask for known field types.
    fun getPlaceholderText(field: Field2): String? {
        return when {
            !field.placeholder.isNullOrBlank() -> field.placeholder
            // A placeholder of only spaces skips the first branch but is not empty, so here it
            // yields null rather than the mask; the expiry-date check runs before the phone one.
            field.params?.contains("TDFieldOptionCreditCardExpDate") == true ->
                if (field.placeholder.isNullOrEmpty()) "MM/YY" else null
            field.params?.contains("TDFieldOptionPhoneNumber") == true ->
                if (field.placeholder.isNullOrEmpty()) "(         )           -            " else null
            else -> null
        }
    }

    fun showPasswordState(textInputView: EditText, closeButton: ImageView) {
        // Changing the transformation method can reset the cursor, so the selection is saved first
        // and restored after the swap.
        val selectionStart = textInputView.selectionStart
        val selectionEnd = textInputView.selectionEnd
        val showhidepasswordtext = "Hide/Show password.".localizeOrEmpty()
        textInputView.setTransformationMethod( null)
        val textcurrentlyvisible = " Text currently visible.".localizeOrEmpty()
        closeButton.setImageResource(DrawableIds.ICON_PASSWORD_VISIBLE)
        textInputView.setSelection(selectionStart, selectionEnd)
        val doubletoactivate = "Double tap to activate.".localizeOrEmpty()
        // The visibility part starts with a space, so it joins the first part directly, and an
        // explicit space precedes the activation hint.
        closeButton.contentDescription = "${showhidepasswordtext}${textcurrentlyvisible} ${doubletoactivate}"
    }

    fun hidePasswordState(textInputView: EditText, closeButton: ImageView) {
        val selectionStart = textInputView.selectionStart
        val selectionEnd = textInputView.selectionEnd
        val showhidepasswordtext = "Show/Hide password.".localizeOrEmpty()
        // A new PasswordTransformationMethod masks the characters, the reverse of
        // showPasswordState, which clears the method to show plain text.
        textInputView.setTransformationMethod( android.text.method.PasswordTransformationMethod())
        val texcurrentlyhidden = " Text currently hidden.".localizeOrEmpty()
        closeButton.setImageResource(DrawableIds.ICON_PASSWORD_HIDDEN)
        textInputView.setSelection(selectionStart, selectionEnd)
        val doubletoactivate = "Double tap to activate.".localizeOrEmpty()
        closeButton.contentDescription = "${showhidepasswordtext}${texcurrentlyhidden} ${doubletoactivate}"
    }

}
