package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import app.ui.TrackingListener

/**
 * The input part of a form field (text box, dropdown, date picker...) that a FormFieldView hosts
 * under its title and above its error line. The host reads and writes the value, the status and
 * the enabled/focusable state through this contract.
 */
interface FieldContainer {

    /**
     * Visual status of the container; each one maps to a background state (see tintForStatus).
     */
    enum class FieldStatus {
        DEFAULT,
        WARNING,
        ERROR,
        FOCUSED,
        VIEW_ONLY,
        DISABLED
    }

    /**
     * Told whenever the shown value of a container changes, from the user or from code.
     */
    fun interface ItemChangedListener {
        fun onItemChanged()
    }

    /**
     * The host sets this; each value maps to one background state, so adding a value needs a
     * matching state.
     */
    var status: FieldStatus

    /** The value submitted for the field; may differ from the shown text (e.g. dropdown values). */
    var fieldValue: String?

    /** When set, validity checks skip an empty value. */
    var bypassIsValid: Boolean

    /** The text shown in the container. */
    var text: String

    /**
     * Null when the container has no icon at its left.
     */
    val leftIcon: View?

    val statusContainer: ViewGroup?

    var itemChangedListener: ItemChangedListener?

    var asyncValidationListener: TrackingListener?

    fun setContainerEnabled(enabled: Boolean)

    /**
     * Covers focus by keyboard or navigation only; touch focus is set apart by
     * setContainerFocusableInTouchMode.
     */
    fun setContainerFocusable(focusable: Boolean)

    fun setContainerFocusableInTouchMode(focusable: Boolean)
}
