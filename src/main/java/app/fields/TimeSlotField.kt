/*
 * Offers times of day for a chosen date. On the start or end day, the bounds come from those
 * dates; on other days, they come from min_hour and max_hour. Times step by minute_increment and
 * are returned as short, locale-formatted strings. Each selection entry supplies a placeholder and
 * a name, stored in two arrays at the same index.
 */
package app.fields

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONException
import org.json.JSONObject
import app.ui.DebugLog

class TimeSlotField(fieldData: JSONObject, timezone: TimeZone) : DateFieldBase(fieldData, timezone) {

    val timePickerTitle: String
    private val minHour: Int
    private val maxHour: Int
    private val minuteIncrement: Int
    /**
     * If selections is missing or malformed, the error is only logged and these arrays may stay
     * uninitialised, so reading them then throws.
     */
    lateinit var nameValues : Array<String?>
    lateinit var placeholders : Array<String?>

    init {
        timePickerTitle = fieldData.optString("time_picker_title")

        minHour = fieldData.optInt("min_hour", 0)
        maxHour = fieldData.optInt("max_hour", 23)
        minuteIncrement = fieldData.optInt("minute_increment", 15)

        try {
            val selections = fieldData.getJSONArray("selections")
            placeholders = arrayOfNulls<String>(selections.length())
            nameValues = arrayOfNulls<String>(selections.length())

            for (i in 0 until selections.length()) {
                val selection = selections.getJSONObject(i)
                placeholders.set(i, selection.getString("placeholder"))
                nameValues.set(i, selection.getString("name"))
            }
        } catch (ex: JSONException) {
            DebugLog.error(this, "Selections not found: $fieldData")
            DebugLog.error(this, ex.message)
        }
    }


    /**
     * Only the hour and minute of the calendar are used; they are placed on today's local date
     * just to format them.
     */
    fun getTime(selectedDay: Calendar) :String {
        val fmt = DateTimeFormat.shortTime()
        return LocalDateTime()
            .withHourOfDay(selectedDay.get(Calendar.HOUR_OF_DAY))
            .withMinuteOfHour(selectedDay.get(Calendar.MINUTE))
            .toString(fmt)
    }

    fun getTimeList(selectedDay : Calendar) : List<String> {
        var minLocalTime : LocalDateTime
        if (isSameDay(selectedDay, startDate)) {
            minLocalTime = LocalDateTime().withHourOfDay(startDate.get(Calendar.HOUR_OF_DAY)).withMinuteOfHour(startDate.get(Calendar.MINUTE))
        } else {
            // Off the start day, the range opens at min_hour:00, and off the end day it closes at
            // max_hour:00. With the defaults 0, 23 and a 15-minute step, the list runs from 0:00
            // to 23:00 in 93 entries.
            minLocalTime = LocalDateTime().withHourOfDay(minHour).withMinuteOfHour(0)
        }

        var maxLocalTime: LocalDateTime
        if (isSameDay(selectedDay, endDate)) {
            maxLocalTime = LocalDateTime().withHourOfDay(endDate.get(Calendar.HOUR_OF_DAY)).withMinuteOfHour(endDate.get(Calendar.MINUTE))
        } else {
            maxLocalTime = LocalDateTime().withHourOfDay(maxHour).withMinuteOfHour(0)
        }

        val timeStrings = ArrayList<String>()
        val fmt  = DateTimeFormat.shortTime()


        // Both ends are included, and a start later than the end gives an empty list.
        while (minLocalTime.isBefore(maxLocalTime) || minLocalTime.isEqual(maxLocalTime)) {
            timeStrings.add(minLocalTime.toString(fmt))
            minLocalTime = minLocalTime.plusMinutes(minuteIncrement)
        }

        return timeStrings

    }

    override fun isDateSelectable(date: Date): Boolean {
        val dateTime = DateTime(date)

        // The start or end day matches by day-of-year alone; otherwise the date must fall strictly
        // between the two instants.
        val inDateRange =  dateTime.dayOfYear == startDate.get(Calendar.DAY_OF_YEAR) ||
                dateTime.dayOfYear == endDate.get(Calendar.DAY_OF_YEAR) ||
                date.after(startDate.time) && date.before(endDate.time)

        val cal = Calendar.getInstance()
        cal.time = date
        val timesForDay  = getTimeList(cal)
        return inDateRange && !timesForDay.isEmpty()
    }

    private fun isSameDay(getCalendar: Calendar, checkCalendar: Calendar): Boolean {
        return getCalendar.get(Calendar.DAY_OF_YEAR) == checkCalendar.get(Calendar.DAY_OF_YEAR) &&
                getCalendar.get(Calendar.YEAR) == checkCalendar.get(Calendar.YEAR)
    }
}
