/*
 * Extends editable field containers with a setter for the selected date, accepting null.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import java.util.Date

interface DateFieldContainer : FieldContainer, EditableFieldContainer {
    fun setSelectedDate(date: Date?)
}
