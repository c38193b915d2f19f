package app.ui

import app.screens.ControllerActions
import java.util.Calendar
import java.util.TimeZone

object CalendarUtils {

    /**
     * Rewrites the zone of an ISO date-time into the +HHMM form that the pattern
     * yyyy-MM-dd'T'HH:mm:ssZ reads: "2024-05-01T09:00:00Z" gives "2024-05-01T09:00:00+0000" and
     * "2024-05-01T09:00:00-04:00" gives "2024-05-01T09:00:00-0400". Fractional seconds are dropped.
     */
    @JvmStatic
    fun normalizeDate(dateStr: String): String {
        // Trimming first lets the trailing "Z" and the end-anchored offset pattern below match
        // despite surrounding spaces.
        var date = dateStr.trim()
        // Fractions go before the zone is read, so "09:00:00.123Z" reaches the Z check as
        // "09:00:00Z".
        date = date.replace(Regex("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+"), "$1")
        if (date.endsWith("Z")) {
            return date.dropLast(1) + "+0000"
        }
        // Only a trailing colon offset changes; "+0400" or text without a zone is returned as is.
        return date.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
    }

    /**
     * The time zone of the screen (its time zone id), or the device zone when it gives none.
     */
    @JvmStatic
    fun getTimeZone(screen: ControllerActions?): TimeZone =
        screen?.getTimeZone()?.takeIf { it.isNotBlank() }?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

    /** A calendar at the current time in the zone. */
    @JvmStatic
    fun createCalendar(timeZone: TimeZone): Calendar = Calendar.getInstance(timeZone)
}
