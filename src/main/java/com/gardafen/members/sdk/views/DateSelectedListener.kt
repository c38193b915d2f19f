/*
 * Closes the date-picker dialog once a date is chosen and copies the picker's selected date into
 * the DateFieldView before refreshing it; intermediate changes are ignored.
 */
package com.gardafen.members.sdk.views

import android.app.Dialog
import com.gardafen.members.sdk.views.calendar.CalendarSelection
import java.util.Date
import java.util.GregorianCalendar

class DateSelectedListener constructor(
  private val dialog: Dialog,
  private val dateField: DateFieldView
) : CalendarSelection.DatePickerListener {

  override fun onDateChanged(date: Date) {
  }

  override fun onDateSelected(date: Date) {
    dialog.dismiss()

    // The field's calendar is first reset to now, so without a selected date it keeps the current
    // time and its display is not refreshed.
    dateField.calendar = GregorianCalendar()

    val cs = dateField.calendarSelection
    if (cs != null) {
      val selectedDate = cs.selectedDate
      if (selectedDate != null) {
        val calendar = dateField.calendar
        calendar?.setTimeInMillis(selectedDate.getTime())
        dateField.updateDisplay()
      }
    }
  }
}
