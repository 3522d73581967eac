/*
 * Shows a typed-character count under a field by appending its own TextView to the field's view
 * group, with limits read from the field's min_length and max_length data values.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.utils.SdkUtils
import app.ui2.localize
import app.ui.DimensionHelper
import app.ui.FontStyles
import app.ui.ColorHelper.getNamedColor

internal class CharacterCounter(private val context: Context, tdField: Field2) {
  private val minLength: Any?
  private val maxLength: Any
  private val counterView: TextView

  init {
    minLength = SdkUtils.getFieldDataValue(tdField, "min_length")
    // A missing max_length shows as 0, while a missing min_length selects the short format in
    // updateCount.
    maxLength = SdkUtils.getFieldDataValue(tdField, "max_length") ?: 0

    counterView = TextView(context).apply {
      (tdField.view as ViewGroup).addView(this)
      gravity = Gravity.END
      // The cast throws unless the default layout params that addView gave the new TextView
      // support margins.
      val params = layoutParams as ViewGroup.MarginLayoutParams
      params.topMargin = DimensionHelper.dpToPx(context, 4f)
    }

    updateCount()
  }

  fun applyStyle() {
    FontStyle.setFont(counterView, FontStyles.fieldTitleLabelFont())
    counterView.setTextColor(getNamedColor(context, "darkGray"))
  }


  @SuppressLint("SetTextI18n")
  fun updateCount(count: Int = 0) {
    // Without a minimum the text reads like "12/140"; with one it reads like "12 characters (10
    // min | 140 max)".
    counterView.text = if (minLength == null)
      "%s/%s".localize(count, maxLength)
    else
      "%s characters (%s min | %s max)".localize(count, minLength, maxLength)
  }
}
