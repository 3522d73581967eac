/*
 * Calendar field for booking an available time slot. Choosing a date fills a `SelectionGrid` with
 * that day's times from `AvailableSlotsField`, and the field value combines the chosen date and
 * time into an ISO-8601 string in `targetTimeZone`. Construction runs `setUp`, then defers the
 * initial state to the grid's first layout change. At that point it either restores a value
 * stashed by `setFieldValue` or shows the model's start date. After that one callback,
 * `selectedTime` is no longer read.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.datetime.AvailableSlotsField
import app.fieldfactory.FieldLayoutBuilder
import app.res.AssetRes
import app.res.LayoutIds
import app.screens.ScreenCallbacks
import app.ui.ScheduleTimes
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.TDCalendarPicker
import org.joda.time.DateTime
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TimeSlotCalendarView(
    activityBase: BaseActivity,
    field: Field2,
    baseViewController: ScreenCallbacks
) : BaseCalendarView<AvailableSlotsField>(activityBase, field, baseViewController) {

    private var selectedTime: String? = null
    /**
     * Formats the day label as weekday, month name, day of month and a trailing space, using the
     * default locale.
     */
    private val dateFormat = SimpleDateFormat("EEEE, MMMM" + " " + "d" + " ")

    init {
        // Must come first, because it inflates the layout that the lookups below search.
        setUp(activityBase)

        val calendarView =
            findViewById<TDCalendarPicker>(AssetRes.calendarPicker)

        calendarView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                showTimesForDay(date)
            }

            override fun onDateUnselected(date: Date) {

            }
        })

        val selectionGrid = findViewById<SelectionGrid>(AssetRes.timeSelectionGrid)

        selectionGrid.setSpacing(10, 10)

        val layoutChangeListener: View.OnLayoutChangeListener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Removes itself so the restore-or-default step runs only on the grid's first
                // layout change.
                selectionGrid.removeOnLayoutChangeListener(this)
                if (selectedTime != null) {
                    val time: String = selectedTime!!
                    setValue(time)
                    selectedTime = null
                } else {
                    calendarView.scrollToDate(calendarDataModel.startDate.time)
                    showTimesForDay(calendarDataModel.startDate.time)
                }
            }
        }

        selectionGrid.addOnLayoutChangeListener(layoutChangeListener)
    }

    override fun createCalendarDataModel(fieldData: JSONObject, timeZone: TimeZone): AvailableSlotsField {
        return AvailableSlotsField(fieldData, timeZone)
    }

    override fun getLayout(): Int {
        return LayoutIds.timeSlotCalendar
    }

    /**
     * True only when both a date and a time are chosen, because `getFieldValue` returns null
     * otherwise.
     */
    override fun hasValue(): Boolean {
        return getFieldValue() != null
    }

    override fun getFieldValue(): Any? {
        val selectionGrid = findViewById<SelectionGrid>(AssetRes.timeSelectionGrid)
        val selectedTime = selectionGrid.getSelectedValue()
        val calendarView = findViewById<TDCalendarPicker>(AssetRes.calendarPicker)

        // The "null" comparison covers `getSelectedValue`, which returns that string when nothing
        // is selected.
        if (calendarView.selectedDate == null || selectedTime == null || selectedTime == "null") {
            return null
        }

        val selectedDate = DateTime(calendarView.selectedDate)
        val time = Calendar.getInstance(targetTimeZone)

        // Only the hour and minute of the parsed time are used below.
        time.time = calendarDataModel.timeFormat.parse(selectedTime)

        val newCal = ScheduleTimes.startOfDay(targetTimeZone)

        // Joda months are 1-based and `Calendar` months are 0-based, so March (3) becomes 2.
        newCal[Calendar.MONTH] = selectedDate.monthOfYear - 1
        newCal[Calendar.DATE] = selectedDate.dayOfMonth
        newCal[Calendar.YEAR] = selectedDate.year
        newCal[Calendar.HOUR_OF_DAY] = time[Calendar.HOUR_OF_DAY]
        newCal[Calendar.MINUTE] = time[Calendar.MINUTE]

        return calendarDataModel.iso8601Format.format(newCal.time)
    }

    override fun setFieldValue(value: Any?) {
        // Non-strings and empty strings are ignored. A stored value is only applied in the first
        // layout callback from `init`.
        if (value is String && value.length > 0) {
            selectedTime = value as String
        }
    }

    override fun getErrorMessageCode(): String {
        return "calendar_error_select_option"
    }

    private fun showTimesForDay(date: Date) {
        // The label always changes. If the model returns null times, the grid keeps its previous
        // cells.
        findViewById<TextView>(AssetRes.selectedDayLabel).text = dateFormat.format(date)

        val times = calendarDataModel.getTimesForDay(date)

        if (times != null) {
            findViewById<SelectionGrid>(AssetRes.timeSelectionGrid).setSelections(times)
        }
    }

    private fun setValue(value: String) {
        // Uses a clone so that setting the zone to UTC leaves the model's shared format unchanged.
        val df = calendarDataModel.iso8601Format.clone() as SimpleDateFormat
        df.timeZone = TimeZone.getTimeZone("UTC")
        val date = df.parse(value)
        // Reformats just the time with the model's `timeFormat`, so it can match a grid cell's
        // text.
        val timeOnly = calendarDataModel.timeFormat.format(date)
        val calendarView =
            findViewById<TDCalendarPicker>(AssetRes.calendarPicker)

        // The date must be shown before `selectByValue`, because `showTimesForDay` rebuilds the
        // grid and would drop any earlier selection.
        calendarView.selectDate(date)
        showTimesForDay(date)
        val selectionGrid =
            findViewById<SelectionGrid>(AssetRes.timeSelectionGrid)
        selectionGrid.selectByValue(timeOnly)
    }

    companion object {
        private var slotsFieldKey = "formCalendarPickerSlots"

        fun getSlotsFieldKey(): String {
            return slotsFieldKey
        }

        /**
         * Builds the view and inserts it at `index`. Field margins are applied only when `root` is
         * a `ConstraintLayout`. Always returns true.
         */
        fun attach(
            context: BaseActivity,
            root: ViewGroup,
            field: Field2,
            index: Int,
            controllerActions: ScreenCallbacks
        ): Boolean {
            val view = TimeSlotCalendarView(
                context,
                field,
                controllerActions
            )
            FieldLayoutBuilder.addFieldView(view, root, index)
            if (root is ConstraintLayout) {
                FieldLayoutBuilder.applyFieldMargins(context, field)
            }
            return true
        }
    }
}
