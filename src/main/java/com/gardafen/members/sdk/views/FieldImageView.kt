/*
 * Shows a drawable resource named by the field as an image in a form, and makes it clickable when
 * the field has an action. The init block links the view to its field, adds the click listener
 * only when there is an action, converts any layout image padding to pixels, and then calls
 * bindContent. bindContent resolves the drawable and, only if it exists, sets scale type, size,
 * side margins, accessibility and an optional tint from the field's params, text and color. The
 * value methods do nothing, and the Factory inserts the view into a parent and applies the field
 * margins.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.utils.SdkUtils
import app.fieldfactory.FieldLayoutBuilder
import kotlin.math.roundToInt
import app.res.ColorRes2
import app.ui.ViewUtils
import app.ui.ColorHelper
import app.ui.FieldWidget

@SuppressLint(
    "AppCompatCustomView",
    "ViewConstructor"
)
class FieldImageView(
    context: Context,
    private val tdField: Field2
) : ImageView(context), FieldWidget {

    override fun getField(): Field2 = tdField

    private val density: Float
        get() = context.resources.displayMetrics.density

    init {
        field.view = this

        if (field.action != null) {
            setOnClickListener { handleClick(it) }
        }

        // Padding values are scaled by screen density and rounded, e.g. a left padding of 8 on a
        // density-2.0 screen becomes 16 pixels.
        field.layout?.let { layout ->
            layout.imagePadding?.let { padding ->
                setPadding(
                    (padding.left * density).roundToInt(),
                    (padding.top * density).roundToInt(),
                    (padding.right * density).roundToInt(),
                    (padding.bottom * density).roundToInt()
                )
            }
        }

        bindContent()
    }

    private fun handleClick(view: View) {
        // A click passes the field itself to the field's action listener, if one is set.
        field.clickActionListener?.onAction(field)
    }

    private fun bindContent() {
        val resourceId = ViewUtils.getDrawableId(context, field.image)
        // An id of 0 means no drawable matched, and the method stops here, so layout params,
        // accessibility and tint are left unset.
        if (resourceId == 0) {
            return
        }

        setImageResource(resourceId)

        // If both alignment flags are present, Left wins, because only the first matching branch
        // runs.
        when {
            field.params.contains("TDFieldOptionLeft") -> setScaleType(ScaleType.FIT_START)
            field.params.contains("TDFieldOptionRight") -> setScaleType(ScaleType.FIT_END)
        }

        // Edge-to-edge overrides any Left or Right scale type set above and drops the side margins
        // to 0.
        val margin = if (field.params.contains("TDFieldOptionEdgeToEdge")) {
            setScaleType(ScaleType.FIT_XY)
            setAdjustViewBounds(true)
            0
        } else {
            context.resources.getDimensionPixelSize(ColorRes2.horizontalMargin)
        }

        var width = LinearLayout.LayoutParams.MATCH_PARENT
        var height = LinearLayout.LayoutParams.WRAP_CONTENT

        // A non-empty text holds the image's size as a rect, scaled by the SDK factor.
        val text = field.text as CharSequence
        // Example: a rect 10 wide and 5 high with a factor of 16 gives 160 by 80 pixels; if
        // parsing returns null, full width and wrapped height stay.
        if (text.isNotEmpty()) {
            val rect = SdkUtils.parseRect(field.text)
            if (rect != null) {
                width = (rect.width() * SdkCore.defaultFontSize).roundToInt()
                height = (rect.height() * SdkCore.defaultFontSize).roundToInt()
            }
        }

        layoutParams = LinearLayout.LayoutParams(width, height).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            rightMargin = margin
            leftMargin = margin
        }

        // Accessibility is only configured while the SDK is not ready: with a label the image is
        // announced with it, and without one it is hidden from screen readers.
        if (!SdkCore.isReady) {
            field.accessibilityLabel?.let {
                contentDescription = it
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            } ?: run {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        val prop = field.color as CharSequence
        // A non-empty color name tints the image through a color filter; an empty one leaves it
        // untinted.
        if (prop.isNotEmpty()) {
            setColorFilter(ColorHelper.getNamedColor(context, field.color))
        }
    }

    override fun getFieldValue(): Nothing? = null
    override fun setFieldValue(value: Any?) {}
    override fun clearValue() {}
    override fun refreshLayout() {}

    override fun getBottomMargin(): Int = 0

    companion object Factory {

        var imageTag = "image"
            private set

        fun attachTo(context: Context, parent: ViewGroup, field: Field2, index: Int): Boolean {
            FieldImageView(context, field).let { view ->
                FieldLayoutBuilder.addFieldView(view, parent, index)
                // Margins are applied whatever the parent type, and the method always returns
                // true.
                FieldLayoutBuilder.applyFieldMargins(context, field)
            }

            return true
        }
    }
}
