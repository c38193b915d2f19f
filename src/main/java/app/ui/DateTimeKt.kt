/*
 * Calendar comparisons on Joda DateTime values; each day check counts whole days between both
 * values after cutting them back to the start of their day, so the time of day never changes the
 * answer.
 */
package app.ui

import org.joda.time.DateTime
import org.joda.time.Days

fun DateTime.isBeforeDay(dateTime: DateTime): Boolean {
    return daysBetweenDates(this, dateTime).getDays() > 0
}

fun DateTime.isToday(): Boolean {
    return daysBetweenDates(this, DateTime.now()) == Days.ZERO
}

fun DateTime.isYesterday(): Boolean {
    return daysBetweenDates(this, DateTime.now()).getDays() == 1
}

fun DateTime.isSameDay(dateTime: DateTime): Boolean {
    return daysBetweenDates(this, dateTime) == Days.ZERO
}

fun DateTime.isInThisWeek(): Boolean {
    return isSameWeek(DateTime.now())
}

private fun daysBetweenDates(date1: DateTime, date2: DateTime): Days {
    return Days.daysBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())
}

fun DateTime.isSameWeek(dateTime: DateTime): Boolean {
    // Week numbers repeat every year, so the weekyear must match too.
    return withTimeAtStartOfDay().weekOfWeekyear - dateTime.withTimeAtStartOfDay().weekOfWeekyear == 0 && weekyear == dateTime.weekyear
}
