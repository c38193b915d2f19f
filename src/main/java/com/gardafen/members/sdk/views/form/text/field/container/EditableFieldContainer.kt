package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.widget.EditText

/**
 * A container whose value is typed into an EditText.
 */
interface EditableFieldContainer {

    /** Told when the input becomes active (focused for editing). */
    fun interface EditTextActionListener {
        fun onAction()
    }

    /** Told when the input stops being active, e.g. when back closes the keyboard. */
    fun interface DeactivatedListener {
        fun onDeactivated()
    }

    val textInputView: EditText

    /** The clear / show-password button, when the field has one. */
    val closeButton: View?

    var editTextActionListener: EditTextActionListener?

    var onDeactivatedListener: DeactivatedListener?
}
