/*
 * Holds a field's start and end dates, parsed from its JSON with an ISO-8601 pattern that carries
 * the offset and then shown in the field's time zone. By default any date may be picked, and
 * subclasses narrow that through isDateSelectable.
 */
package app.fields

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject
import app.ui.CalendarUtils
import app.ui.DebugLog

open class DateFieldBase(fieldData: JSONObject, val timezone: TimeZone) {

    val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    val startDate: Calendar = parseDate(fieldData.optString("start_date"), false)

    val endDate : Calendar = parseDate(fieldData.optString("end_date"), true)

    init {
        iso8601Format.timeZone = TimeZone.getTimeZone("UTC")
        startDate.timeZone = timezone
        endDate.timeZone = timezone
    }

    private fun parseDate(dateStr: String?, forward: Boolean): Calendar {
        val cal =  Calendar.getInstance()
        // An absent or blank date gives the current moment.
        if (dateStr == null || dateStr.isBlank()) return cal
        val theDate = CalendarUtils.normalizeDate(dateStr)
        try {
            val date = iso8601Format.parse(theDate)
            cal.time = date
        } catch (e : ParseException) {
            DebugLog.error(this, "Failed to parse calendar date: $theDate")
            // An end date that cannot be parsed falls back to one week from now, while a start
            // date that cannot be parsed stays at now.
            if(forward) {
                cal.add(Calendar.WEEK_OF_YEAR, 1)
            }
        }
        return cal
    }

    open fun isDateSelectable(date : Date): Boolean {
        return true
    }

}
