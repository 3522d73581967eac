/*
 * Turns each of a field's options into a text page of a carousel, optionally with an author line.
 * Pages are built in init before setUpCarousel so the page count is known, and getPageViews later
 * inflates one view per built page; refreshLayout re-applies the title font and remeasures the
 * carousel's pages.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.utils.SdkUtils
import app.fieldfactory.FieldLayoutBuilder
import app.res.LayoutIds
import res.ViewIds
import app.ui.FontStyles
import app.ui.ColorHelper.getNamedColor

internal class TextCarouselView(activity: Activity, field: Field2) : CarouselFieldView(activity, field) {
  private val pages = ArrayList<CarouselFieldView.CarouselItem>()

  init {
    populatePages()
    setUpCarousel(pages.size)
  }

  private fun populatePages() {
    for (i in 0 until field.options.size) {
      val option = field.options[i]
      val title = when {
        // The markdown flag wins when both flags are present; otherwise HTML is parsed, and
        // without either flag the option text is used as is.
        field.params.contains("TDFieldOptionMarkdown") ->
          SdkUtils.renderMarkdown(activity, null, option.text)
        field.params.contains("TDFieldOptionHTML") ->
          Html.fromHtml(option.text)
        else ->
          option.text
      }
      var color = Color.BLACK

      // Every page shares one colour: black unless the field names a text colour.
      if (field.textColor.isNotEmpty()) {
        color = getNamedColor(activity, field.textColor)
      }

      pages.add(CarouselFieldView.CarouselItem(title, option.value, color))
    }
  }

  override fun getPageViews(): ArrayList<View> {
      val views = arrayListOf<View>()

      for (cp in pages) {
        // Inflated without a parent, so the root layout params from the layout file are not
        // applied here.
        val view = activity.layoutInflater.inflate(LayoutIds.carouselPage, null)

        view.findViewById<TextView>(ViewIds.carouselText).apply {
          text = cp.title
          setTextColor(cp.textColor)

          // letterSpacing exists only from API 21, hence the version check.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = SdkUtils.getScaledTextSize(this@TextCarouselView.context)
          }
        }


        // A non-empty author is shown with a leading dash, so "X" reads "-X"; otherwise the author
        // view is removed from layout with GONE.
        if (cp.author.isNotEmpty()) {
          view.findViewById<TextView>(ViewIds.carouselAuthor).apply {
            text = "-" + cp.author
            setTextColor(cp.textColor)
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById<TextView>(ViewIds.carouselAuthor).letterSpacing = SdkUtils.getScaledTextSize(context)
          }
        } else view.findViewById<View>(ViewIds.carouselAuthor).visibility = View.GONE

        views.add(view)
      }

      return views
    }

  override fun refreshLayout() {
    carousel?.run {
      pageHeight = 0
      // Inside run, this.pages belongs to the carousel and holds page views, not the CarouselItem
      // list above.
      this.pages.forEach {
        val titleView = it.findViewById<TextView>(ViewIds.carouselText)
        FontStyle.setFont(titleView, FontStyles.mediumFont())
        measureView(it)
      }
      postApplyLayoutParams()
    }
  }

  companion object TextCarouselFactory {
    private var TAG = "carousel"

    val typeTag: String
      get() = TAG

    fun createView(context: BaseActivity, contentView: ViewGroup, field: Field2, flags: Int): Boolean {
      val view = TextCarouselView(context, field)
      FieldLayoutBuilder.addFieldView(view, contentView, flags)
      // Margins are applied only when the parent is a ConstraintLayout.
      if (contentView is ConstraintLayout) {
        FieldLayoutBuilder.applyFieldMargins(context, field)
      }
      return true
    }
  }
}
