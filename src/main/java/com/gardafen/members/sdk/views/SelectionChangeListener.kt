package com.gardafen.members.sdk.views

/**
 * Told when the selected option of a single-choice field (FormRadioButtonsField) changes.
 */
fun interface SelectionChangeListener {
    /**
     * This carries no value, so the new selection is read from the field.
     */
    fun onSelectionChanged()
}
