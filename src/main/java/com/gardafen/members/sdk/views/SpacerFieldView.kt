/*
 * Draws an empty field that holds no value and adds no bottom margin, but can still run the
 * field's click action. It registers itself as the field's view when built.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field2
import app.fieldfactory.FieldLayoutBuilder
import app.ui.FieldWidget

class SpacerFieldView(context: Context, val tdField: Field2) : View(context), FieldWidget {

  override fun getField(): Field2 = tdField

  override fun getFieldValue(): Any? = null

  init {
    tdField.view = this

    // Checked once at construction: a listener attached later leaves the view hidden from
    // accessibility, although clicks still reach it because the listener is read on each click.
    if (field.clickActionListener == null) {
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    setOnClickListener {
      field.clickActionListener?.onAction(field)
    }
  }

  override fun setFieldValue(value: Any?) {}

  override fun getBottomMargin(): Int = 0

  override fun clearValue() {}

  override fun refreshLayout() {}

  companion object SpacerFactory {
    private var TAG = "containerSpacer"

    val typeTag: String
      get() = TAG

    fun createView(context: Context, contentView: ViewGroup, field: Field2, contentFlags: Int): Boolean {
      val view = SpacerFieldView(context, field)

      FieldLayoutBuilder.addFieldView(view, contentView, contentFlags)
      FieldLayoutBuilder.applyFieldMargins(context, field)

      return true
    }
  }
}
