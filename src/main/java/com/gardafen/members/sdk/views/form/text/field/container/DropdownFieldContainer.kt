package com.gardafen.members.sdk.views.form.text.field.container

import android.widget.ImageView
import com.gardafen.members.sdk.views.DropDownView
import com.gardafen.members.sdk.views.IndexListener
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * A container whose value is picked from the field's options in a DropDownView.
 */
interface DropdownFieldContainer : FieldContainer {

    /** Told the index of every selection. */
    var dropDownSelectedListener: IndexListener?

    val dropDown: DropDownView

    val downArrow: ImageView

    /** Shown while an async validation runs. */
    val spinner: ProgressSpinner

    /** Closes the dropdown when it is open. */
    fun notifyChanged()

    fun setDropdownSelection(index: Int)
}
