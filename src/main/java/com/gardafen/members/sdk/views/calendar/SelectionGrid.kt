/*
 * Lays out a grid of `SelectableTextView` cells, one per string given to `setSelections`, and
 * keeps at most one cell selected. Tapping a cell or calling `selectByValue` routes through
 * `select`, which fades out the old cell and fades in the new one. Margins and widths are fixed
 * into each cell's layout params when the cell is created, so `setSpacing` should come before
 * `setSelections`. `cellWidth` stays 0 until the first layout with changed bounds sets it, and it
 * is not recalculated after that.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import com.gardafen.members.sdk.SdkCore
import kotlin.math.roundToInt

class SelectionGrid(context: Context?, attrs: AttributeSet?) : GridLayout(context, attrs) {

    private val cellPadding = (10 * SdkCore.defaultFontSize).roundToInt()

    private var verticalSpacing: Int = 0
    private var horizontalSpacing: Int = 0
    private var cellWidth: Int = 0
    /**
     * Set to null whenever the cells are rebuilt, because the old views are removed.
     */
    private var selectedView: SelectableTextView? = null

    /**
     * Tapping the already-selected cell does nothing, which avoids restarting its animation.
     */
    private fun select(view: SelectableTextView) {
        if (view !== selectedView) {
            selectedView?.deselect()
            selectedView = view
            view.select()
        }
    }

    private fun createLayoutParams(index: Int): ViewGroup.MarginLayoutParams {
        var left = horizontalSpacing / 2
        var right = horizontalSpacing / 2
        // Cells in the first and last columns drop their outer margin. With 3 columns and a
        // spacing of 20, margins are 0/10, then 10/10, then 10/0.
        val column = index % columnCount

        if (column == 0) {
            left = 0
        } else if (column == columnCount - 1) {
            right = 0
        }

        val params = ViewGroup.MarginLayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        params.setMargins(left, verticalSpacing / 2, right, verticalSpacing / 2)

        return params
    }

    /**
     * Selects the first cell whose text equals `value` exactly. If nothing matches, the current
     * selection is left unchanged.
     */
    fun selectByValue(value: String) {
        val childCount = childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i) as SelectableTextView
                if (child.text.toString().equals(value)) {
                    select(child)
                    return
                }
            }
        }
    }

    // Yields the string "null" when nothing is selected.
    fun getSelectedValue(): String? {
        return selectedView?.text.toString()
    }

    fun setSpacing(horizontal: Int, vertical: Int) {
        // Spacing is scaled by `defaultFontSize`; for example, 10 at a size of 2.0 becomes 20 px.
        this.verticalSpacing = (vertical * SdkCore.defaultFontSize).roundToInt()
        this.horizontalSpacing = (horizontal * SdkCore.defaultFontSize).roundToInt()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        if (changed && cellWidth == 0) {
            // Worked example: a width of 300, 3 columns and a spacing of 20 give (300 − 40) / 3 =
            // 86.
            val dividerMargins = (columnCount - 1) * horizontalSpacing
            val adjustedWidth = width - dividerMargins
            cellWidth = adjustedWidth / columnCount
        }
    }

    fun setSelections(selections: List<String>) {
        removeAllViews()
        selectedView = null

        // Each cell starts with black text and no fill, matching the unselected state that
        // `SelectableTextView` animates from.
        for (i in selections.indices) {
            val textView = SelectableTextView(context)
            textView.setText(selections[i])
            textView.setOnClickListener { v -> select(v as SelectableTextView) }
            textView.layoutParams = createLayoutParams(i)
            textView.gravity = Gravity.CENTER
            textView.setPadding(0, cellPadding, 0, cellPadding)
            textView.setTextColor(Color.BLACK)
            addView(textView)
        }
    }
}
