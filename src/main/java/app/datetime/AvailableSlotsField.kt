/*
 * Keeps a list of the available times for each day and answers which days can be picked. The
 * constructor reads "time_slots", where each entry has a "date" and a "times" array. Each time is
 * parsed as a full timestamp and then shown in the short time style of the field's zone. Both
 * public lookups turn a Date into a yyyy-MM-dd string in that zone and look it up in the map.
 */
package app.datetime

import app.ui.ScheduleTimes
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.TimeZone

/**
 * This class represents a map of available time slots, keyed by date.
 */
class AvailableSlotsField(fieldData: JSONObject, timezone: TimeZone) :
    DateRangeField(fieldData, timezone) {

    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Keys are the raw "date" strings, so a day is found only if its key is written as yyyy-MM-dd.
     * If a date appears twice, the later entry replaces the earlier one.
     */
    private val timesMap = LinkedHashMap<String, List<String>>()

    init {
        timeFormat.timeZone = timezone
        dateFormat.timeZone = timezone

        val timeSlots = fieldData.getJSONArray("time_slots")
        for (i in 0 until timeSlots.length()) {
            val dayMap = timeSlots.getJSONObject(i)
            val dates = ArrayList<String>()
            val times = dayMap.getJSONArray("times")

            for (j in 0 until times.length()) {
                val time = times.getString(j)
                // The base init has already run by this point, so iso8601Format already uses UTC
                // when these times are parsed.
                val date = iso8601Format.parse(ScheduleTimes.removeLastColon(time))
                val formattedTime = timeFormat.format(date)
                dates.add(formattedTime)
            }
            val date = dayMap.getString("date")
            timesMap[date] = dates
        }
    }

    /**
     * Returns null for a day that has no "time_slots" entry.
     */
    fun getTimesForDay(date: Date): List<String>? {
        val formatted = dateFormat.format(date)
        return timesMap[formatted]
    }

    override fun isDateSelectable(date: Date): Boolean {
        val formatted = dateFormat.format(date)
        return timesMap.containsKey(formatted)
    }
}
