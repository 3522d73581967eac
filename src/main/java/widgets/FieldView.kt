/*
 * Turns a field's style data into a bordered vertical panel of content rows and divider lines. The
 * constructor parses the field data once. It builds a rounded outline, then adds one child view
 * per style item in list order, and finally stores itself as the field's view. attach creates the
 * panel and places it in a parent at a given index. The panel holds no value, so the FieldWidget
 * value methods do nothing.
 */
package widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.fieldfactory.FieldLayoutBuilder
import app.res.ColorRes
import app.res.ColorRes2
import app.ui.ColorHelper
import app.ui.DimensionHelper
import app.ui.FieldDataParser
import app.ui.FieldWidget
import app.ui.FontStyles
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FieldStyle
import com.gardafen.members.sdk.views.EdgeInsets
import app.screens.ScreenCallbacks

class FieldView(
    context: Context,
    private val tdField: Field2,
    private val controllerActions: ScreenCallbacks
) : LinearLayout(context), FieldWidget {

    override fun getField(): Field2 = tdField
    init {
        // The same horizontal margin is used on both sides. The bottom margin is zero, which
        // matches getBottomMargin.
        val defaultMargin = DimensionHelper.getPixelOffset(context, ColorRes2.horizontalMargin)
        val lp =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(
                    defaultMargin,
                    DimensionHelper.getPixelOffset(context, ColorRes2.topMargin),
                    defaultMargin,
                    0
                )
            }
        layoutParams = lp
        orientation = VERTICAL

        val fieldData = field.data
        val style = FieldDataParser.parse(fieldData)

        // Each style value overrides a default: the border width is given in dp, or else the
        // border-width dimension is used; the border colour is a named colour, or else black; the
        // corner radius is given in dp, or else the corner-radius dimension is used.
        background =
            GradientDrawable().apply {
                this.shape = GradientDrawable.RECTANGLE
                this.setStroke(
                    style.borderWidth?.let { DimensionHelper.dpToPx(context, it.toFloat()) }
                        ?: DimensionHelper.getPixelOffset(context, ColorRes2.borderWidth),
                    style.borderColor?.let { ColorHelper.getNamedColor(context, it) } ?: Color.BLACK
                )
                cornerRadius =
                    style.cornerRadius?.let { DimensionHelper.dpToPx(context, it.toFloat()).toFloat() }
                        ?: DimensionHelper.getPixelOffset(context, ColorRes2.cornerRadius).toFloat()
                // A fill is set only when the style names a colour. Without one, no fill colour is
                // given to the drawable.
                style.color?.let { this.setColor(ColorHelper.getNamedColor(context, it)) }
            }

        // When the style has no items, the panel shows only its outline. Items whose type is
        // neither ITEM nor DIVIDER add no view.
        style.items?.let {
            it.forEach { item ->
                if (item.type == FieldStyle.ItemType.ITEM.value) {

                    val contentRow = ContentRowView(context, controllerActions = controllerActions)

                    // also returns its receiver rather than the block's result, so the elvis
                    // branch that hides the title runs only when the item has no title at all.
                    item.title?.also { title ->
                        contentRow.setTitle(title.text)

                        // The check is a case-sensitive substring test on the params text, so
                        // "bold" must appear in lower case.
                        title.params?.let { params ->
                            if (params.contains("bold", false)) {
                                // Unlike the subtitle and details branches, the bold title keeps
                                // an explicit body size, the medium one.
                                contentRow.setTitleFont(
                                    FontStyles.mediumFont().withMediumBodySize(context)
                                )
                            }
                        }
                    }
                        ?: contentRow.setTitleVisible(false)

                    item.subtitle?.also { subtitle ->
                        contentRow.setSubtitle(subtitle.text)

                        subtitle.params?.let { params ->
                            if (params.contains("bold", false)) {
                                contentRow.setSubtitleFont(FontStyles.mediumFont())
                            }
                        }

                        // A blank or missing alignment leaves the gravity from the layout in
                        // place.
                        subtitle.textAlignment
                            ?.takeIf { align -> !align.isBlank() }
                            ?.let { align -> contentRow.setSubtitleGravity(toGravity(align)) }

                        // A colour is always set here, so a missing or blank textColor resets the
                        // subtitle to the theme text colour instead of keeping an earlier colour.
                        contentRow.setSubtitleTextColor(
                            subtitle.textColor?.takeIf { color -> !color.isBlank() }
                                ?.let { color -> ColorHelper.getNamedColor(context, color) }
                                ?: ContextCompat.getColor(context, ColorRes.colorText))

                        subtitle.relativeWidth?.let { relativeWidth ->
                            contentRow.setSubtitleRelativeWidth(relativeWidth.toFloat())
                        }
                    }
                        ?: contentRow.setSubtitleVisible(false)

                    item.details?.also { details ->
                        contentRow.setDetails(details.text)

                        details.params?.let { params ->
                            if (params.contains("bold", false)) {
                                contentRow.setDetailsFont(FontStyles.mediumFont())
                            }
                        }

                        details.textAlignment
                            ?.takeIf { align -> !align.isBlank() }
                            ?.let { align -> contentRow.setDetailsGravity(toGravity(align)) }

                        contentRow.setDetailsTextColor(
                            details.textColor?.takeIf { color -> !color.isBlank() }
                                ?.let { color -> ColorHelper.getNamedColor(context, color) }
                                ?: ContextCompat.getColor(context, ColorRes.colorText)
                        )

                        // An empty link list is skipped, so applyLinks is reached only when there
                        // is at least one link.
                        details.links
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { links -> contentRow.setDetailsLinks(links) }
                    }
                        ?: contentRow.setDetailsVisible(false)

                    item.icon?.also { icon ->
                        icon.name?.let { iconName -> contentRow.setIconFromResourceName(iconName) }

                        // The width is parsed as a number and then truncated; for example, "24.7"
                        // becomes 24 dp. Text that is not a number leaves the width unchanged.
                        icon.width
                            ?.let { width -> width.toDoubleOrNull() }
                            ?.let { number -> contentRow.setIconWidth(number.toInt()) }

                        icon.color?.takeIf { colorName -> !colorName.isBlank() }?.let {
                            colorName ->
                            contentRow.setIconColorFilter(ColorHelper.getNamedColor(context, colorName))
                        }
                    }
                        ?: contentRow.setIconVisible(false)

                    item.padding?.let { itemPadding ->
                        val edgeInsets = EdgeInsets(itemPadding)
                        // Padding values are converted from dp on each side. Without a padding
                        // entry, the row keeps the padding from its layout.
                        contentRow.setPadding(
                            DimensionHelper.dpToPx(context, edgeInsets.left),
                            DimensionHelper.dpToPx(context, edgeInsets.top),
                            DimensionHelper.dpToPx(context, edgeInsets.right),
                            DimensionHelper.dpToPx(context, edgeInsets.bottom)
                        )
                    }

                    addView(contentRow)
                } else if (item.type == FieldStyle.ItemType.DIVIDER.value) {

                    val divider = View(context)
                    divider.layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            item.height ?: DimensionHelper.getPixelOffset(context, ColorRes2.dividerHeight)
                        )

                    // Dividers share the border colour of the outline and fall back to black.
                    // Unlike the outline, they also treat a blank colour name as missing.
                    divider.setBackgroundColor(
                        style.borderColor?.takeIf { !it.isBlank() }?.let { colorName ->
                            ColorHelper.getNamedColor(context, colorName)
                        } ?: Color.BLACK
                    )
                    addView(divider)
                }
            }
        }

        // Stores this panel on the field's view property once all children have been added.
        field.view = this
    }

    companion object {
        /**
         * Always returns true. The field margins are applied only when the parent is a
         * ConstraintLayout, after the view has been added to it.
         */
        fun attach(
            context: Context,
            root: ViewGroup,
            field: Field2,
            index: Int,
            controllerActions: ScreenCallbacks
        ): Boolean {
            val fieldView = FieldView(context, field, controllerActions)

            FieldLayoutBuilder.addFieldView(fieldView, root, index)

            if (root is ConstraintLayout) {
                FieldLayoutBuilder.applyFieldMargins(context, field)
            }

            return true
        }
    }

    // Maps a text alignment name to a gravity; unknown names fall back to start.
    private fun toGravity(s: String) : Int {
        return when(s) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> Gravity.START
        }
    }

    /**
     * The panel only displays content, so it reports no value, and setting, clearing or refreshing
     * has no effect.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun clearValue() {}

    override fun refreshLayout() {}

    override fun getBottomMargin(): Int = 0
}
