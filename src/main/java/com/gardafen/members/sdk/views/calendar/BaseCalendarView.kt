/*
 * Builds a form field around a calendar picker. It inflates a subclass-supplied layout, turns the
 * field's "field_data" JSON into a date-range model, and limits the picker to that model's dates
 * and selectable days. `targetTimeZone` is resolved once at construction and is given to both the
 * model factory and the picker. Subclasses supply the layout, the model factory and the value
 * accessors. They must call `setUp` before anything reads `calendarDataModel`, because it is
 * `lateinit`.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.LayoutInflater
import android.widget.FrameLayout
import app.datetime.DateRangeField
import app.res.AssetRes
import app.screens.ScreenCallbacks
import app.ui.NonEditTextInputField
import app.ui.ScheduleTimes
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.TDCalendarPicker
import org.json.JSONObject
import java.util.TimeZone

abstract class BaseCalendarView<T : DateRangeField>(
    activityBase: BaseActivity,
    private val field: Field2,
    baseViewController: ScreenCallbacks
) : FrameLayout(activityBase), NonEditTextInputField {

    protected lateinit var calendarDataModel: T
    protected val targetTimeZone: TimeZone =
        ScheduleTimes.getTimeZone(baseViewController)

    override fun getField(): Field2 {
        return field
    }

    /**
     * Registers this view on the field, inflates the layout and assigns `calendarDataModel`, so it
     * must run before any subclass code reads the model.
     */
    fun setUp(activityBase: BaseActivity) {
        field.view = this

        LayoutInflater.from(activityBase).inflate(getLayout(), this)
        val calendarView = findViewById<TDCalendarPicker>(AssetRes.calendarPicker)

        // Expects `field.data` to hold a `JSONObject` under "field_data"; any other value makes
        // the cast throw.
        val data = field.data["field_data"] as JSONObject

        calendarDataModel = createCalendarDataModel(data, targetTimeZone)

        // The filter reads `calendarDataModel` on each check, so it uses the model assigned just
        // above.
        findViewById<TDCalendarPicker>(AssetRes.calendarPicker).setDateSelectableFilter { date ->
            calendarDataModel.isDateSelectable(date)
        }

        // The picker's range runs from the model's start date to its end date, shown in
        // `targetTimeZone`.
        calendarView.setupCalendarWithZone(
            activityBase,
            field,
            calendarDataModel.startDate.time,
            calendarDataModel.endDate.time,
            targetTimeZone
        )
        calendarView.setNavigationButtons(
            findViewById(AssetRes.calendarPreviousButton),
            findViewById(AssetRes.calendarNextButton)
        )

        // Converts 125 dp to pixels; for example, a density of 2.0 gives 250.
        calendarView.dividerHeight = Math.round(125 * resources.displayMetrics.density)
        calendarView.setSelection(0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The picker remeasures its content height only when this view's bounds actually changed.
        if (changed) {
            val calendarView = findViewById<TDCalendarPicker>(AssetRes.calendarPicker)
            calendarView.measureContentHeight()
        }
    }

    protected abstract fun createCalendarDataModel(
        fieldData: JSONObject,
        timeZone: TimeZone
    ): T

    abstract fun hasValue(): Boolean

    abstract override fun getFieldValue(): Any?

    abstract override fun setFieldValue(value: Any?)

    abstract fun getErrorMessageCode(): String

    override fun refreshLayout() {

    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun clearValue() {

    }

    protected abstract fun getLayout(): Int
}
