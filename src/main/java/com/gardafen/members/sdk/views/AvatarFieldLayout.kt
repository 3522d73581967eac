/*
 * Builds a display-only form row that shows a square avatar beside a title. The avatar is a loaded
 * image when the field has a non-blank image, otherwise a badge with the title's initials. All
 * child views are built and laid out once in init, and the row then registers itself as the
 * field's view. The value methods are no-ops, so the row holds no user input, and the Factory
 * inserts a new row into a parent at a given index.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import app.fieldfactory.FieldLayoutBuilder
import app.image.ImageLoader
import app.res.ColorRes2
import app.res.DrawableIds
import app.ui2.initials
import app.ui.DimensionHelper
import app.ui.FieldWidget
import app.ui.FontStyles

class AvatarFieldLayout(context: Context, private val tdField: Field2) :
    LinearLayout(context),
    FieldWidget {

    override fun getField(): Field2 = tdField

    private var titleView: TDTextView
    private var avatar: View

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // The same inset is used on both sides, the top uses the avatar top margin, and the
            // bottom margin stays 0.
            val inset = DimensionHelper.getPixelOffset(context, ColorRes2.horizontalMargin)
            setMargins(
                inset,
                DimensionHelper.getPixelOffset(context, ColorRes2.avatarTopMargin),
                inset,
                0
            )
        }

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        val image = field.image

        // Without an image the avatar shows the title's initials instead.
        avatar = if (image.isNotBlank()) {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // The context must be a MainActivity whenever an image is present, or this cast
                // throws.
                ImageLoader.loadImage(context as MainActivity, image, this, null, false, true)
            }
        } else {
            TDTextView(context, null).apply {
                background = ContextCompat.getDrawable(context, DrawableIds.avatarBackground)
                gravity = Gravity.CENTER
                text = field.title.initials()
                setTextColor(Color.WHITE)
                FontStyle.setFont(this, FontStyles.regularFont())
                // The initials badge is left out of accessibility, so screen readers skip its
                // letters and rely on the title text.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        // Width and height share one dimension, so the avatar is always square; the end margin
        // sets the gap before the title.
        val avatarDimension = DimensionHelper.getPixelOffset(context, ColorRes2.avatarSize)

        avatar.layoutParams = LayoutParams(avatarDimension, avatarDimension).apply {
            setMargins(0, 0, DimensionHelper.getPixelOffset(context, ColorRes2.avatarEndMargin), 0)
        }

        addView(avatar)

        titleView = TDTextView(context, null).apply {
            text = field.title
            setTextColor(Color.BLACK)
            FontStyle.setFont(this, FontStyles.regularFont().withMediumBodySize(context))
        }

        addView(titleView)

        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Storing the row on the field lets code that holds only the field reach this view.
        field.view = this
    }

    /**
     * Nothing is ever read from or written to this row; these members only satisfy the FieldWidget
     * contract.
     */
    override fun getFieldValue(): Any? = null
    override fun setFieldValue(value: Any?) {}
    override fun clearValue() {}
    override fun refreshLayout() {}

    override fun getBottomMargin(): Int = 0

    companion object Factory {

        fun attachTo(context: Context, parent: ViewGroup, field: Field2, index: Int): Boolean {
            AvatarFieldLayout(context, field).let { view ->
                FieldLayoutBuilder.addFieldView(view, parent, index)

                // Field margins are applied only when the parent is a ConstraintLayout; other
                // parents keep the margins set in init, and the method returns true in every case.
                if (parent is ConstraintLayout) {
                    FieldLayoutBuilder.applyFieldMargins(context, field)
                }
            }

            return true
        }
    }

}
