package com.gardafen.members.sdk.views

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ColorHelper
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.data.Field2

/**
 * A row of rating choices: the field's options (their text shown, their value kept), or 1 to 5
 * when the field has none. Tapping one selects it and tells the rating listener its position
 * (1 = first).
 */
class SurveyRatingField(activity: BaseActivity, private val field: Field2) : LinearLayout(activity) {

    /** The value of the chosen option (its number when the field has no options); null before a choice. */
    var fieldValue: Any? = null
        private set

    private var ratingListener: ((Int) -> Unit)? = null

    private val choices = ArrayList<TextView>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val labels = if (field.options.isEmpty()) (1..5).map { it.toString() } else field.options.map { it.text }
        val values: List<Any> = if (field.options.isEmpty()) (1..5).toList() else field.options.map { it.value }
        val padding = (12 * resources.displayMetrics.density).toInt()
        labels.forEachIndexed { index, label ->
            val choice = TextView(activity).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                contentDescription = label
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener { select(index, values[index]) }
            }
            choices.add(choice)
            addView(choice)
        }
        showSelection(-1)
    }

    fun setRatingListener(listener: (Int) -> Unit) {
        ratingListener = listener
    }

    private fun select(index: Int, value: Any) {
        fieldValue = value
        showSelection(index)
        ratingListener?.invoke(index + 1)
    }

    private fun showSelection(selected: Int) {
        choices.forEachIndexed { index, choice ->
            choice.isSelected = index == selected
            choice.setTypeface(null, if (index == selected) Typeface.BOLD else Typeface.NORMAL)
            choice.setTextColor(if (index == selected) ColorHelper.getNamedColor(context, "purple") else Color.DKGRAY)
        }
    }
}
