/*
 * Lets the user pick a day in a calendar and then a time slot for that day, and reports the pair
 * as one ISO 8601 string. Picking a date fills and shows the slot grid for that day and clears the
 * error state. A value passed in from outside is kept in selectedTime until the grid's first
 * layout, then written back into the picker and the grid. getFieldValue builds the result from
 * both selections, and isValid, errorTitle and fieldErrorMessage depend on which of the two is
 * still missing.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.db.LayoutIds
import app.fields.DateSlotField
import app.format2.localize
import app.layout.FieldLayoutRenderer
import app.screens.ControllerActions
import app.ui.CalendarUtils
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Field2
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject

class CalendarField(activityBase: MainActivity2, field: Field2, baseViewController: ControllerActions) : CalendarFieldView<DateSlotField>(activityBase, field, baseViewController) {
  protected override val layout: Int
    protected get() = LayoutIds.calendarPickerSlots

  /**
   * Expects an ISO 8601 string, read as UTC; the shared format is cloned so that changing the time
   * zone does not affect calendarDataModel. The slots must be filled by showSlotsForDate before
   * selectedValue is assigned, so that the time can match one of them.
   */
  private fun setValue(s: String) {
    val format = calendarDataModel.iso8601Format.clone() as SimpleDateFormat
    format.timeZone = TimeZone.getTimeZone("UTC")
    val date = format.parse(s)
    val time = calendarDataModel.timeFormat.format(date)
    calendarPickerView?.selectDate(date)
    showSlotsForDate(date)
    timeSelectionGrid?.selectedValue = time
  }

  private fun showSlotsForDate(date: Date) {
    showVisitTimes(date)
    setErrorStatus(false)
    transitionLayout()
    // If the model has no times for this day, the grid keeps its earlier selections.
    calendarDataModel.getTimesForDay(date)?.let {
      timeSelectionGrid?.selections = it
    }

    timeSelectionGrid?.visibility = View.VISIBLE
    timeSelectionGrid?.setOnTimeClickListener {
      setErrorStatus(false)
    }
  }

  protected override fun parseCalendarDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): DateSlotField {
    return DateSlotField(fieldDataJ, timeZone)
  }

  /**
   * With no date picked, the parent's title is used; once a date is picked, the missing part can
   * only be the time slot.
   */
  override val errorTitle: String?
    get() = if (calendarPickerView?.selectedDate == null) {
      super.errorTitle
    } else {
      "Visit time".localize()
    }

  override val fieldErrorMessage: String?
    get() = if (calendarPickerView?.selectedDate == null) {
      "Please pick a date.".localize()
    } else {
      "You must select at least one time slot before you can continue.".localize()
    }

  // Combines the picked day with the picked time slot in the target time zone
  override fun getFieldValue(): Any? {
      // A missing grid (null) passes this check, so only selectedValue decides in that case.
      if (calendarPickerView?.selectedDate != null && timeSelectionGrid?.hasSelection() != false) {
        val timeStr: String = timeSelectionGrid?.selectedValue ?: return null
        // The picked day is read in targetTimeZone, so the day, month and year match what the
        // calendar shows in that zone.
        val dateTime = DateTime(calendarPickerView?.selectedDate, DateTimeZone.forTimeZone(targetTimeZone))
        val time = Calendar.getInstance(targetTimeZone)
        val date = calendarDataModel.timeFormat.parse(timeStr) ?: return null

        time.time = date

        val calendar = CalendarUtils.createCalendar(targetTimeZone)
        // Joda months start at 1 and Calendar months start at 0, so March gives monthOfYear 3 and
        // Calendar.MONTH 2.
        calendar[Calendar.MONTH] = dateTime.monthOfYear - 1
        calendar[Calendar.DAY_OF_MONTH] = dateTime.dayOfMonth
        calendar[Calendar.YEAR] = dateTime.year
        // Only the hour and minute are taken from the parsed slot time, which is read in
        // targetTimeZone; the date fields come from the picked day.
        calendar[Calendar.HOUR_OF_DAY] = time[Calendar.HOUR_OF_DAY]
        calendar[Calendar.MINUTE] = time[Calendar.MINUTE]
        return calendarDataModel.iso8601Format.format(calendar.time)
      }
      return null
    }

  override fun setFieldValue(value: Any?) {
    // Non-string and empty values are ignored, and any pending value stays as it was.
    if (value is String && value.isNotEmpty()) {
      selectedTime = value
    }
  }

  /**
   * Validity depends on whether both a date and a slot give a value.
   */
  override fun isValid(): Boolean = getFieldValue() != null
  private var selectedTime: String? = null

  companion object {
    private var formSlotsKey = "formCalendarPickerSlots"

    /**
     * Padding is applied only when the root is a ConstraintLayout. The method returns true
     * whatever the root is.
     */
    fun attachTo(context: MainActivity2, root: ViewGroup, field: Field2, fieldLayout: Int, controllerActions: ControllerActions): Boolean {

      val calendarField = CalendarField(context, field, controllerActions);
      FieldLayoutRenderer.addViewToGroup(calendarField, root, fieldLayout)
      if (root is ConstraintLayout) {
        FieldLayoutRenderer.applyFieldPadding(context, field)
      }

      return true
    }

    val formKeyName: String
      get() = formSlotsKey
  }

  init {
    // Runs before the listeners below are set. Both views are reached through safe calls, so a
    // null view means its listener is never set.
    initViews(activityBase)

    calendarPickerView?.setOnDateSelectedListener(object : CalendarSelection.DatePickerListener {
      override fun onDateChanged(date: Date) {
        showSlotsForDate(date)
      }

      override fun onDateCleared(date: Date) {

      }

    })

    timeSelectionGrid?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
      override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
      ) {
        // Removing itself means the pending value is applied only on the grid's first layout pass.
        timeSelectionGrid?.removeOnLayoutChangeListener(this)
        // A value set before the grid was laid out is applied now
        selectedTime?.let {
          setValue(it)
          selectedTime = null
        }
      }

    })
  }
}
