/*
 * Compares Joda DateTimes by calendar day or whole week. Both values are cut to the start of their
 * own day before counting, so the time of day never changes a result.
 */
package app.ui

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Weeks

fun DateTime.isThisWeek(): Boolean {
    val todayWeeks = weeksBetweenStartOfDay(this, DateTime.now())
    // Zero whole weeks means the dates are fewer than seven days apart in either direction, not
    // that they share a calendar week.
    return todayWeeks == Weeks.ZERO
}

fun DateTime.isToday(): Boolean {
    val todayDays = daysBetweenStartOfDay(this, DateTime.now())
    return todayDays == Days.ZERO
}

fun DateTime.isYesterday(): Boolean {
    val todayDays = daysBetweenStartOfDay(this, DateTime.now())
    // One means this date falls on the day before today.
    return todayDays.days == 1
}

fun DateTime.isBeforeDate(dateTime: DateTime): Boolean {
    // True when dateTime falls on an earlier calendar day than this date.
    return daysBetweenStartOfDay(this, dateTime).days < 0
}

fun DateTime.isSameDay(dateTime: DateTime): Boolean {
    return daysBetweenStartOfDay(this, dateTime) == Days.ZERO
}

private fun daysBetweenStartOfDay(date1: DateTime, date2: DateTime) =
    Days.daysBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())

private fun weeksBetweenStartOfDay(date1: DateTime, date2: DateTime) =
    Weeks.weeksBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())
