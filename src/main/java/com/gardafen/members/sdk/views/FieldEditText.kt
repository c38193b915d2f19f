/*
 * Provides the text input used inside form field containers, configured from option strings in the
 * field's params. The constructor sets the IME action, cursor colour, autofill eligibility,
 * colours, typography, padding and an accessibility delegate. The Next editor action first asks
 * the action handler to move focus, then falls through to the default handling. Keys seen before
 * the IME go to the action handler first; a back key then deactivates the field, notifies
 * onDeactivatedListener and clears the activity's editing flag.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
import android.view.inputmethod.EditorInfo.IME_ACTION_NONE
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import app.accessibility.FormTextFieldAccessibility
import app.format2.applyTypography
import app.format2.dp
import app.layout.CaptionTextStyles
import app.screens.ControllerActions
import app.ui.ColorUtils
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.views.form.text.field.container.EditableFieldContainer

@SuppressLint("ViewConstructor")
open class FieldEditText(
    private val activity: MainActivity2,
    private val actionHandler: ControllerActions?,
    private val container: FormFieldView
) : AppCompatEditText(activity, null, android.R.attr.editTextStyle) {

    /**
     * Each option is on only if the params contain the exact string; a null field or null params
     * yields false.
     */
    private val locked: Boolean = container.field?.params
        ?.contains("TDFieldOptionLocked") ?: false

    private val nativeAutofill: Boolean = container.field?.params
        ?.contains("TDFieldOptionNativeAutofill") ?: false

    init {
        // A locked field shows no Next action and never triggers the focus hand-off in
        // onEditorAction.
        if (locked)
            setImeOptions(IME_ACTION_NONE)
        else
            setImeOptions(IME_ACTION_NEXT)

        // This needs container.field to be non-null, because the !! throws otherwise even though
        // the lines above tolerate null.
        ColorUtils.setCursorColor(this, container.field!!.screen?.barColor)

        // importantForAutofill only exists from API 26, so older devices keep the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = if (nativeAutofill) View.IMPORTANT_FOR_AUTOFILL_YES else View.IMPORTANT_FOR_AUTOFILL_NO
        }

        // Clearing the background drops the theme's default edit-text background, so the
        // surrounding container supplies the look.
        background = null

        setTextColor(0xFF181919.toInt())
        setHintTextColor(0xFF919393.toInt())

        applyTypography(CaptionTextStyles.captionRegular)

        // Padding is 12 dp at the start and end and 8 dp at the top and bottom, converted to
        // pixels by the dp extension.
        val px12 = 12.dp
        val px8 = 8.dp
        setPadding(px12, px8, px12, px8)

        ViewCompat.setAccessibilityDelegate(this, FormTextFieldAccessibility(
            container,
            this,
            container.field))
    }

    override fun onEditorAction(actionCode: Int) {
        if (actionCode == IME_ACTION_NEXT) {

            // The handler is told before super runs, so focus can move before the default IME
            // action processing.
            actionHandler?.onFieldFocus(container)
        }

        super.onEditorAction(actionCode)
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {

        // A handler that returns true consumes the key entirely and skips the back handling below;
        // a null handler or a false result lets processing continue.
        if (actionHandler?.onKeyEvent(container, event) == true)
            return true

        if (event.keyCode == KeyEvent.KEYCODE_BACK) {

            this.isActivated = false
            onDeactivatedListener?.onDeactivated()
            activity.editingField = false
        }

        // the key goes through the regular dispatch instead of super.onKeyPreIme
        return super.dispatchKeyEvent(event)
    }

    /**
     * Containers set this to learn when the back key ends editing; it stays null until assigned.
     */
    var onDeactivatedListener: EditableFieldContainer.DeactivatedListener? = null
}
