/*
 * Turns date strings into display labels. Inbox dates become relative labels. Room dates become
 * 12-hour times, with an optional localized "Sent:" prefix. Both parse through
 * SdkUtils.parseDateTimeWithOffset, and formatRoomDate first tries the caller's pattern.
 */
package app.ui

import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.utils.SdkUtils
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat

fun formatInboxDate(dateString: String): String {
    val time = SdkUtils.parseDateTimeWithOffset(dateString)
    return formatRelativeDate(time)
}

fun formatRoomDate(dateString: String? = null, format: String? = null, attachPrefix: Boolean = true): String {
    // The single quotes make Joda treat the localized word as literal text rather than pattern
    // letters.
    val sent = "'" + SdkCore.sessionListener.getLocalizedString("Sent:") + "'"
    val resultDatePattern = if (attachPrefix) "$sent" else ""
    // Gives, for example, "Sent: 03:07 PM". Without the prefix, the pattern starts with a space.
    val fullPattern = "$resultDatePattern hh:mm a"

    if (dateString.isNullOrEmpty()) {
        // A missing date shows the current time.
        return DateTime.now().toString(fullPattern)
    }

    val dateTime = try {
        // A null or non-matching format throws here, and the catch falls back to offset parsing.
        DateTimeFormat.forPattern(format).parseDateTime(dateString)
    } catch (e: Exception) {
        SdkUtils.parseDateTimeWithOffset(dateString)
    }

    return dateTime.toString(fullPattern)
}

/**
 * Relative label: "Just now", minutes or hours ago on the same day, "Yesterday",
 * the weekday within the current week, otherwise "MM/dd/YYYY".
 */
private fun formatRelativeDate(time: DateTime?, now: DateTime = DateTime.now()): String {

    val result: String

    if (time == null) {
        result = ""
    } else {
        // Counts full 24-hour periods, not calendar days. A message sent yesterday at 23:00 and
        // viewed at 08:00 gives 0, so it shows "9 hours ago".
        val days = Days.daysBetween(time, now).days

        if (days == 0) {
            val minutes = Minutes.minutesBetween(time, now).minutes
            result = if (minutes == 0) {
                SdkCore.sessionListener.getLocalizedString("Just now")
            } else if (minutes in 1..60) {
                SdkCore.sessionListener.getLocalizedString("%s minutes ago", minutes)
            } else {
                SdkCore.sessionListener.getLocalizedString("%s hours ago", Hours.hoursBetween(time, now).hours)
            }
        } else if (days == 1) {
            result = SdkCore.sessionListener.getLocalizedString("Yesterday")
        } else if (days in 2..7) {
            // Within 2 to 7 days, the short weekday name appears only when both dates share the
            // same week-of-weekyear number.
            result = if (time.weekOfWeekyear() == now.weekOfWeekyear()) {
                SdkCore.sessionListener.getLocalizedString(time.dayOfWeek().asShortText)
            } else {
                time.toString("MM/dd/YYYY")
            }
        } else {
            result = time.toString("MM/dd/YYYY")
        }
    }
    return result
}
