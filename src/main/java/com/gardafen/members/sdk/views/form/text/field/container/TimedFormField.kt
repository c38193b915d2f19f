package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A container that picks a date and time; the host forwards its show/hide and the scheduling
 * interval to it.
 */
interface TimedFormField : FieldContainer {

    /** The host field became visible. */
    fun onShow()

    /** The host field is being hidden; an open picker is closed. */
    fun onHide()

    /** Seconds added to now to get the earliest time that can be picked. */
    fun setTimeInterval(value: Float)
}
