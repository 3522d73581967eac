/*
 * Turns optional "start_date" and "end_date" timestamps into Calendars set to the given zone. It
 * also exposes the shared ISO-8601 format that subclasses parse with. By default every date can be
 * selected, and subclasses override isDateSelectable to narrow that.
 */
package app.datetime

import app.ui.TdLog
import android.text.TextUtils
import app.ui.ScheduleTimes
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Base field holding a date range parsed from the field data.
 */
open class DateRangeField(fieldData: JSONObject, val timezone: TimeZone) {
    val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    val startDate: Calendar
    val endDate: Calendar

    init {
        startDate = parseDate(fieldData.optString("start_date"), false)
        endDate = parseDate(fieldData.optString("end_date"), true)

        // Subclass init blocks run after this one, so any parsing they do with this format sees
        // UTC.
        iso8601Format.timeZone = TimeZone.getTimeZone("UTC")
        startDate.timeZone = timezone
        endDate.timeZone = timezone
    }

    private fun parseDate(dateString: String?, isEnd: Boolean): Calendar {
        val calendar = Calendar.getInstance()
        // optString gives "" for a missing key, so a missing date is left at the current time.
        if (dateString == null || TextUtils.isEmpty(dateString)) {
            return calendar
        }
        val formatted = ScheduleTimes.removeLastColon(dateString)
        try {
            calendar.time = iso8601Format.parse(formatted)!!
        } catch (e: ParseException) {
            TdLog.logError(this, "Failed to parse calendar date: $formatted")
            // When parsing fails the calendar stays at the current time, so a bad end date becomes
            // one week from now.
            if (isEnd) {
                // add +1 week to end date
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
            }
        }
        return calendar
    }
    /**
     * The base range accepts every date.
     */
    open fun isDateSelectable(date: Date): Boolean {
        return true
    }
}
