/*
 * Sets up an SDK edit text for one form field from the field's option strings. The setup covers
 * typography and colors, non-editable picker fields, initial text (uppercased or ZIP-formatted),
 * row layout and padding, keyboard input type, and the disabled state. All of it happens once in
 * the init block. inputType is assigned at several points in that block, so a later assignment
 * overrides an earlier one when several options are present.
 */
package app.field

import android.annotation.SuppressLint
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import app.screens.ControllerActions
import app.db.Dimens
import app.format2.applyTypography
import app.layout.CaptionTextStyles
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FieldEditText as FormEditText
import com.gardafen.members.sdk.views.FormFieldView
import java.util.Locale

/**
 * Reads the field's text and params only during construction and keeps no other state.
 */
@SuppressLint("ClickableViewAccessibility")
class FieldEditText(mainAct: MainActivity2, screen: ControllerActions?, container: FormFieldView, disabled: Boolean, private val tdField: Field2) : FormEditText(mainAct, screen, container) {
    init {
        applyTypography(CaptionTextStyles.captionRegular)
        setTextColor(0xFF181919.toInt())
        setHintTextColor(0xFF919393.toInt())

        // Calendar and time picker fields get no keyboard, no movement method and no focus, so the
        // text cannot be typed into directly. Both inner branches set the same value, and a
        // matching option in the chain below still replaces it.
        if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true || tdField?.params?.contains("TDFieldOptionTimePicker") == true) {
            if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true) {
                inputType = InputType.TYPE_NULL
            } else if (tdField?.params?.contains("TDFieldOptionTimePicker") == true) {
                inputType = InputType.TYPE_NULL
            }
            movementMethod = null
            setFocusable(false)
        }

        // The cursor is hidden for every field, editable or not.
        setCursorVisible(false)
        setSingleLine(true)

        setHintTextColor(0xFF919393.toInt())

        // do capitalization on text if needed
        val editTextViewText: String

        // Capitalization takes priority over ZIP formatting. ZIP text is reformatted only at
        // exactly 9 characters: "123456789" becomes "12345-6789", while a 5-character ZIP stays as
        // it is.
        if (tdField?.params?.contains("TDFieldOptionCapitalizeCharacters") == true) {
            editTextViewText = tdField.text.uppercase(Locale.getDefault())
        } else if (tdField?.params?.contains("TDFieldOptionZipCode") == true && tdField.text.length == 9) {
            // format 12345-6789
            editTextViewText = tdField.text.substring(0, 5) + "-" + tdField.text.substring(5)
        } else {
            editTextViewText = tdField.text
        }

        // Empty text is not set, which leaves the hint visible.
        if (editTextViewText.isNotEmpty()) {
            setText(editTextViewText)
        }

        // Places the cursor after the last character, for example at index 10 for "12345-6789", or
        // at 0 when empty.
        setSelection(if (TextUtils.isEmpty(editTextViewText)) 0 else editTextViewText.length)

        // disable auto correct
        if (tdField?.params?.contains("TDFieldOptionAutoCorrectNone") == true) {
            // This value survives only if none of the options in the chain below match.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }

        // Zero width with weight 1 makes the field take the remaining width of a horizontal
        // LinearLayout row.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        setLayoutParams(params)

        // horizontal padding from dimensions
        var padding = resources.getDimensionPixelSize(Dimens.fieldPadding)
        // Only horizontal padding is applied; vertical padding is forced to 0.
        setPadding(padding, 0, padding, 0)

        // The first matching option wins. Most numeric options give a plain digit keyboard, and
        // the decimal option adds the decimal flag. If no option matches, the input type set
        // earlier is kept.
        if (tdField?.params?.contains("TDFieldOptionDateOfBirth") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionPassword") == true) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else if (tdField?.params?.contains("TDFieldOptionEmail") == true) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        } else if (tdField?.params?.contains("TDFieldOptionPhoneNumber") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionZipCode") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionMonth") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionYear") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionCreditCard") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionCreditCardExpDate") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionDecimalNumber") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else if (tdField?.params?.contains("TDFieldOptionNumber") == true) {
            inputType = InputType.TYPE_CLASS_NUMBER
        } else if (tdField?.params?.contains("TDFieldOptionCapitalizeWords") == true) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }

        // A disabled field keeps its text but cannot be clicked or focused.
        if (disabled) {
            isClickable = false
            setFocusable(false)
        }

        // The field is always exposed to accessibility services, whether or not it is disabled.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

}
