/*
 * Offers the times of day that can be picked within the inherited date range and checks which days
 * can be selected. The constructor reads the picker title, the hour limits (0 and 23 by default),
 * the minute step, and the "selections" entries. getTimeList builds the list of times for one day.
 * isDateSelectable combines the date range with that list, so a day is selectable only if it is in
 * range and, when it is the start day, has at least one time.
 */
package app.datetime

import app.ui.TdLog
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * A date range field for selecting a time of day.
 * Times are offered in steps of "minute_increment" minutes (15 by default)
 * between its hour limits.
 */
class TimePickerField(fieldData: JSONObject, timezone: TimeZone) :
    DateRangeField(fieldData, timezone) {

    /**
     * If "selections" is missing, the JSONException is only logged, so both arrays stay
     * uninitialized. If one entry lacks a key, the slots from that entry onward stay null.
     */
    lateinit var placeholders: Array<String>
    lateinit var nameValues: Array<String>
    val timePickerTitle: String
    private val minHour: Int
    private val maxHour: Int
    private val minuteIncrement: Int

    init {
        timePickerTitle = fieldData.optString("time_picker_title")

        minHour = fieldData.optInt("min_hour", 0)
        maxHour = fieldData.optInt("max_hour", 23)

        minuteIncrement = fieldData.optInt("minute_increment", 15)

        try {
            val selections = fieldData.getJSONArray("selections")
            // Both arrays use the same index, so placeholders[i] goes with nameValues[i].
            placeholders = arrayOfNulls<String>(selections.length()) as Array<String>
            nameValues = arrayOfNulls<String>(selections.length()) as Array<String>

            for (i in 0 until selections.length()) {
                val selection = selections.getJSONObject(i)
                placeholders[i] = selection.getString("placeholder")
                nameValues[i] = selection.getString("name")

            }
        } catch (e: JSONException) {
            TdLog.logError(this, "Selections not found: $fieldData")
            TdLog.logError(this, e.message)
        }
    }

    /**
     * Compares the year and the day of the year, each read in its own calendar's zone.
     */
    private fun isSameDay(calendar1: Calendar, calendar2: Calendar): Boolean {
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
    }

    /**
     * Return a list of times, formatted in the short time style.
     * @param selectedDay The selected day.
     */
    fun getTimeList(selectedDay: Calendar): Array<String> {
        var startTime: LocalDateTime
        var endTime: LocalDateTime
        // On the start day the list begins at the start time. On any other day it begins at
        // minHour:00.
        if (isSameDay(selectedDay, startDate)) {
            startTime = LocalDateTime()
                .withHourOfDay(startDate.get(Calendar.HOUR_OF_DAY))
                .withMinuteOfHour(startDate.get(Calendar.MINUTE))
        } else {
            startTime = LocalDateTime().withHourOfDay(minHour).withMinuteOfHour(0)
        }

        // On the end day the list stops at the end time. On any other day it stops at maxHour:00.
        if (isSameDay(selectedDay, endDate)) {
            endTime = LocalDateTime()
                .withHourOfDay(endDate.get(Calendar.HOUR_OF_DAY))
                .withMinuteOfHour(endDate.get(Calendar.MINUTE))
        } else {
            endTime = LocalDateTime().withHourOfDay(maxHour).withMinuteOfHour(0)
        }

        val dateList = ArrayList<String>()
        val display = DateTimeFormat.shortTime()
        // The end time is included. For example, with hours 9 to 11 and a step of 15 this gives
        // 9:00 through 11:00, which is 9 times. If the start day begins at 10:20, it gives 10:20,
        // 10:35 and 10:50. If the start is later than the end, the list is empty.
        while (startTime.isBefore(endTime) || startTime.isEqual(endTime)) {
            dateList.add(startTime.toString(display))
            startTime = startTime.plusMinutes(minuteIncrement)
        }

        return dateList.toTypedArray()
    }

    override fun isDateSelectable(date: Date): Boolean {
        // make sure we are either:
        // -> on the start or end date, OR (and)
        // -> between the start and end time
        val selectedDay = DateTime(date)
        // && binds tighter than ||, so a date passes if it falls on the start day, on the end day,
        // or strictly between the two.
        val isWithinDate = selectedDay.dayOfYear == startDate.get(Calendar.DAY_OF_YEAR) &&
                selectedDay.year == startDate.get(Calendar.YEAR) ||
                selectedDay.dayOfYear == endDate.get(Calendar.DAY_OF_YEAR) &&
                selectedDay.year == endDate.get(Calendar.YEAR) ||
                date.after(startDate.time) && date.before(endDate.time)

        val dateFrom = Calendar.getInstance()
        dateFrom.time = date
        // Only the start day must have times left. For example, a start of 23:30 with maxHour 23
        // gives an empty list, so that day can't be selected.
        val isSelected = !isSameDay(dateFrom, startDate) || getTimeList(dateFrom).isNotEmpty()

        return isWithinDate && isSelected
    }
}
