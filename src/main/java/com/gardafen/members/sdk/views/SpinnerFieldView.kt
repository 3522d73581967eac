/*
 * Shows a progress spinner as a field that holds no value; it registers itself as the field's view
 * and sizes itself when attached to a window.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import app.fieldfactory.FieldLayoutBuilder
import app.screens.ScreenCallbacks
import res.DimenIds
import app.ui.FieldWidget

internal class SpinnerFieldView(context: Context, private val tdField: Field2, val controller: ScreenCallbacks) : TDProgressSpinner(context), FieldWidget {

  override fun getField(): Field2 = tdField

  override fun getFieldValue(): Any? = null

  init {
    tdField.view = this
  }

  override fun setFieldValue(value: Any?) {}

  override fun clearValue() {}

  override fun refreshLayout() {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // Size comes from the spinner dimension resource in pixels and is used for both width and
    // height, giving a square spinner. This relies on layout params already being set when the
    // view was added to its parent.
    val size = SpinnerFactory.getSpinnerSize(context)

    this.layoutParams.width = size
    this.layoutParams.height = size

    // Margins are applied here again, after createView has already applied them once.
    FieldLayoutBuilder.applyFieldMargins(context, field)

    val params = layoutParams
    // Centring applies only inside a LinearLayout; other parents keep their own placement.
    if (params is LinearLayout.LayoutParams) {
      params.gravity = Gravity.CENTER_HORIZONTAL
    }
  }

  override fun getBottomMargin(): Int = 0

  companion object SpinnerFactory {
    private var TAG = "spinner"

    val typeTag: String
      get() = TAG

    fun createView(context: Context, contentView: ViewGroup, field: Field2, flags: Int, controllerActions: ScreenCallbacks): Boolean {
      val view = SpinnerFieldView(context, field, controllerActions)

      FieldLayoutBuilder.addFieldView(view, contentView, flags)
      FieldLayoutBuilder.applyFieldMargins(context, field)

      return true
    }

    fun getSpinnerSize(context: Context): Int {
      return context.resources.getDimensionPixelSize(DimenIds.spinnerSize)
    }
  }
}
