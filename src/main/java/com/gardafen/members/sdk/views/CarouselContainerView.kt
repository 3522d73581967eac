/*
 * Shows a field's layouts as carousel pages, one container view per layout, each filled by the
 * shared FieldLayoutBuilder. The page count passed to setUpCarousel comes from the same
 * fieldLayouts list that getPageViews walks, and switching pages moves screen-reader focus into
 * the new page when focus was inside this view.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field2
import app.fieldfactory.FieldContainerView
import app.fieldfactory.FieldLayoutBuilder
import app.ui2.findAccessibilityFocused
import app.ui2.requestAccessibilityFocus as moveAccessibilityFocus
import app.ui.TdLog

internal class CarouselContainerView(activity: Activity, tdField: Field2, val uiFactory: FieldLayoutBuilder) : CarouselFieldView(activity, tdField) {

  init {
    setUpCarousel(tdField.fieldLayouts.size)
    if (carousel != null) setOnPageSwitchedListener { page ->
      if (this.findAccessibilityFocused() != null) {
        // Focus goes to the first field on the new page with a non-blank title or text; if no
        // field qualifies, or its view is null, focus stays where it is.
        val fields = tdField.fieldLayouts.get(page).containerFields
        val field = fields.find { it.title.isNotBlank() || it.text.isNotBlank() }
        field?.view?.let { it.moveAccessibilityFocus() }
      }
    }
  }

  override fun getPageViews(): ArrayList<View> {
      val views = arrayListOf<View>()

      this.field.fieldLayouts.forEach { pageField ->
        val container = FieldContainerView(activity, this.field)
        container.getConstraintSet().clone(container)

        FieldLayoutBuilder.applyFieldMargins(activity, this.field)

        // The container is added before it is filled, so a layout that throws still yields a page
        // and the page count keeps matching fieldLayouts; the error is only logged.
        views.add(container)

        try {
          val containerFields = pageField.containerFields
          uiFactory.layoutContainer(container, this.field, containerFields)
        } catch (ex: Exception) {
          TdLog.logError(this, "setContainerLayout error: ${ex.message}")
        }
      }

      return views
    }

  override fun refreshLayout() {
    carousel?.run {
      pageHeight = 0

      this.pages.forEach {
        (it as? FieldContainerView)?.refreshLayout()
        measureView(it)
      }

      postApplyLayoutParams()
    }
  }

  companion object CarouselContainerFactory {
    private var TAG = "containerCarousel"

    val typeTag: String
      get() = TAG

    fun createView(activity: Activity, contentView: ViewGroup, field: Field2, flags: Int, uiFactory: FieldLayoutBuilder): Boolean {
      val view = CarouselContainerView(activity, field, uiFactory)

      FieldLayoutBuilder.addFieldView(view, contentView, flags)
      FieldLayoutBuilder.applyFieldMargins(activity, field)

      return true
    }
  }
}
