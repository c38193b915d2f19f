/*
 * Turns dates into relative text or fixed-pattern date and time strings, with phrases translated
 * through SdkCore.listener. The French-style patterns are used only when the device uses 24-hour
 * time and the default language is French.
 */
package app.ui

import com.gardafen.members.sdk.SdkCore
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat

fun formatRelativeDate(dateString: String): String {
    return relativeTimeText(AppUtils.parseDateTime(dateString))
}

private fun relativeTimeText(time: DateTime?, now: DateTime = DateTime.now()): String {
    if (time == null) {
        return ""
    }

    // daysBetween counts full 24-hour periods, not calendar days, so a time 23 hours ago on the
    // previous evening still gives 0.
    val daysAgo = Days.daysBetween(time, now).days

    return when {
        daysAgo == 0 -> {
            val minutesAgo = Minutes.minutesBetween(time, now).minutes
            when {
                minutesAgo == 0 -> SdkCore.listener.getLocalizedString("Just now")
                // Exactly 60 minutes still reads as minutes; from 61 on it shows whole hours, e.g.
                // 150 minutes gives 2 hours.
                minutesAgo in 1..60 -> SdkCore.listener.getLocalizedString("%s minutes ago", minutesAgo)
                else -> {
                    val hoursAgo = Hours.hoursBetween(time, now).hours
                    SdkCore.listener.getLocalizedString("%s hours ago", hoursAgo)
                }
            }
        }
        daysAgo == 1 -> SdkCore.listener.getLocalizedString("Yesterday")
        daysAgo in 2..7 -> {
            // A day 2 to 7 days back shows its weekday name only within the current week; e.g. 3
            // days ago in last week shows the date.
            if (time.isSameWeek(now)) {
                SdkCore.listener.getLocalizedString(time.dayOfWeek().asText)
            } else {
                formatDate(time)
            }
        }
        else -> formatDate(time)
    }
}

fun formatDate(dateTime: DateTime): String {
    val dateFormat = if (AppUtils.is24HourFormat(SdkCore.context) && isFrenchLocale()) "d MMMM yyyy" else "MM/dd/yy"
    return dateTime.toString(dateFormat)
}


fun parseAndFormat(text: String?, format: String?): String? {
    var dateTime: DateTime? = null
    // Missing or empty text formats the current time.
    if (text == null || text.isEmpty()) {
        dateTime = DateTime.now()
    } else {
        try {
            dateTime = DateTimeFormat.forPattern(format).parseDateTime(text)
        } catch (ignored: Exception) {
            // If the given pattern cannot parse the text, the general parser is tried, and a null
            // from it makes the function return null.
            dateTime = AppUtils.parseDateTime(text)
        }
    }

    return dateTime?.let { formatTime(it) }
}

fun formatTime(dateTime: DateTime): String {
    val dateFormat =
        if ((AppUtils.is24HourFormat(SdkCore.context) && isFrenchLocale())) "H 'h' mm" else "hh:mm a"
    return dateTime.toString(dateFormat)
}

private fun isFrenchLocale(): Boolean {
    return Locale.getDefault().language == "fr"
}
