/*
 * Builds one row of up to four parts from a layout resource: a title, a subtitle, a details text
 * and an icon. The constructor inflates the layout and gives all three texts a default font.
 * Callers then use the setters to fill or hide each part. Every setter looks its child up again by
 * id instead of keeping a reference, so the inflated layout must contain each id the setter uses.
 */
package widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.AssetRes
import app.res.LayoutIds
import app.ui.DimensionHelper
import app.ui.FontStyles
import app.ui2.applyLinks
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.views.TDTextView
import app.screens.ScreenCallbacks

/**
 * The default arguments let the row be built from code with only a context and callbacks. The
 * callbacks are used only when link targets are attached to the details text.
 */
class ContentRowView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val controllerActions: ScreenCallbacks
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Passing this as the root attaches the inflated children to the row itself. The font
        // setters below depend on this, since they find their children by id and would fail before
        // the inflate.
        ViewGroup.inflate(context, LayoutIds.contentRow, this)

        setTitleFont(FontStyles.regularFont().withMediumBodySize(context))
        setSubtitleFont(FontStyles.regularFont().withRegularBodySize(context))
        setDetailsFont(FontStyles.regularFont().withRegularBodySize(context))

        // Marks the row as important for accessibility, so services treat it as a node in its own
        // right.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setTitle(text: String?) {
        findViewById<TDTextView>(AssetRes.titleTdTextView).text = text
    }

    fun setTitleFont(font: FontStyle) {
        FontStyle.setFont(findViewById<TDTextView>(AssetRes.titleTdTextView), font)
    }

    fun setTitleVisible(visible: Boolean) {
        // GONE rather than INVISIBLE removes the title from layout, so the constraints around it
        // can collapse the space it used.
        findViewById<TDTextView>(AssetRes.titleTdTextView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSubtitle(text: String?) {
        findViewById<TDTextView>(AssetRes.subtitleTdTextView).text = text
    }

    fun setSubtitleFont(font: FontStyle) {
        FontStyle.setFont(findViewById<TDTextView>(AssetRes.subtitleTdTextView), font)
    }

    fun setSubtitleTextColor(color: Int) {
        findViewById<TDTextView>(AssetRes.subtitleTdTextView).setTextColor(color)
    }

    fun setSubtitleGravity(gravity: Int) {
        findViewById<TDTextView>(AssetRes.subtitleTdTextView).gravity = gravity
    }

    fun setSubtitleVisible(visible: Boolean) {
        findViewById<TDTextView>(AssetRes.subtitleTdTextView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The relative width is a fraction of the constrained width; for example, 0.5 asks for half
     * the space. The cast throws unless the subtitle's layout params are ConstraintLayout params.
     */
    fun setSubtitleRelativeWidth(relativeWidth: Float) {
        val textView = findViewById<TDTextView>(AssetRes.subtitleTdTextView)
        val params = textView.layoutParams as ConstraintLayout.LayoutParams
        params.matchConstraintPercentWidth = relativeWidth
        // Reassigning the params and then requesting layout makes the changed percentage take
        // effect; mutating the object alone would not trigger a new measure pass.
        textView.layoutParams = params
        textView.invalidate()
        textView.requestLayout()
    }

    fun setDetails(text: String?) {
        findViewById<TDTextView>(AssetRes.detailsTdTextView).text = text
    }

    fun setDetailsFont(font: FontStyle) {
        FontStyle.setFont(findViewById<TDTextView>(AssetRes.detailsTdTextView), font)
    }

    fun setDetailsTextColor(color: Int) {
        findViewById<TDTextView>(AssetRes.detailsTdTextView).setTextColor(color)
    }

    fun setDetailsGravity(gravity: Int) {
        findViewById<TDTextView>(AssetRes.detailsTdTextView).gravity = gravity
    }

    fun setDetailsLinks(links: List<Link>) {
        // The links are applied to the details text that is already set, so setDetails should run
        // first.
        findViewById<TDTextView>(AssetRes.detailsTdTextView).applyLinks(links, controllerActions = controllerActions)
    }

    fun setDetailsVisible(visible: Boolean) {
        findViewById<TDTextView>(AssetRes.detailsTdTextView).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier returns 0 when no drawable has that name. In that case the icon keeps
        // whatever image it had, with no error raised.
        val id = resources.getIdentifier(resourceName, "drawable", context.packageName)
        if (id != 0) {
            findViewById<ImageView>(AssetRes.iconImageView).setImageResource(id)
        }
    }

    fun setIconColorFilter(color: Int) {
        findViewById<ImageView>(AssetRes.iconImageView).setColorFilter(color)
    }

    fun setIconWidth(width: Int) {
        val iconView = findViewById<ImageView>(AssetRes.iconImageView)
        // The width is taken in dp and converted to pixels before it is assigned. Only the width
        // changes, and the height stays as the layout defines it.
        iconView.layoutParams.width = DimensionHelper.dpToPx(context, width.toFloat())
        iconView.requestLayout()
    }

    fun setIconVisible(visible: Boolean) {
        findViewById<ImageView>(AssetRes.iconImageView).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
