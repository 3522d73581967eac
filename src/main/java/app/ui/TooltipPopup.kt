/*
 * Shows text in a PopupWindow next to an anchor view and closes it on a tap, an outside touch or
 * after six seconds. The constructor inflates and configures the window once. showAnchored sets
 * the text, measures the content, positions the popup and schedules the auto-dismiss on a
 * main-thread Handler. Every way of closing goes through the window's dismiss listener, which
 * cancels pending callbacks and then calls the optional onDismiss.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.TDTextView
import app.res.DimenIds
import app.res.DrawableIds
import app.res.LayoutIds
import app.res.ViewIds

class TooltipPopup(
    private val context: Context,
    private val onDismiss: (() -> Unit)? = null
) {

    private val popupWindow: PopupWindow = PopupWindow(context)
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Before the first show the content has not been laid out, so its height is zero. For that
     * case the min-height path uses a fixed 76 dp instead.
     */
    private var firstShow = true

    init {
        val view = View.inflate(context, LayoutIds.tooltipPopup, null)
        val textView = view.findViewById<TextView>(ViewIds.tooltipText)

        FontStyle.setFont(textView, FontStyles.regularFont())

        view.setOnClickListener { v: View -> onCloseClicked(v) }
        popupWindow.contentView = view
        popupWindow.elevation = 30f
        popupWindow.isOutsideTouchable = true
        // Being focusable lets the back key close the popup and lets it take input focus.
        popupWindow.isFocusable = true
        popupWindow.width = DimensionHelper.getPixelOffset(context, DimenIds.tooltipWidth)
        popupWindow.setPopupBackground(DrawableIds.tooltipBackground)
        popupWindow.setOnDismissListener { onPopupDismissed() }
    }

    private fun onPopupDismissed() {
        // Passing null removes every pending auto-dismiss callback, so a leftover timer cannot
        // close a later showing.
        handler.removeCallbacksAndMessages(null)
        onDismiss?.invoke()
    }

    private fun onCloseClicked(v: View?) {
        popupWindow.dismiss()
    }

    private fun dismissPopup() {
        popupWindow.dismiss()
    }

    private fun PopupWindow.setPopupBackground(@DrawableRes drawableRes: Int) {
        setBackgroundDrawable(ContextCompat.getDrawable(context, drawableRes))
    }

    val isShowing: Boolean
        get() = popupWindow.isShowing

    fun showAnchored(anchor: View, text: String, centered: Boolean, useMinHeight: Boolean = false) {
        val contentView = popupWindow.contentView

        contentView.findViewById<TDTextView>(ViewIds.tooltipText)?.text = text

        // Measures the content at its natural size so the offsets below can use measuredWidth and
        // measuredHeight.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // showAsDropDown places the popup below the anchor, so subtracting both heights lifts it
        // above the anchor. For example, an anchor 48 px tall and a popup 120 px tall give -168.
        val yDelta = -anchor.height - when {
            useMinHeight -> when {
                !firstShow -> contentView.height
                else -> DimensionHelper.dpToPx(context, 76f)
            }

            else -> contentView.measuredHeight
        }
        // Shifts the popup right by half its measured width. For example, a popup 300 px wide
        // moves 150 px.
        val xDelta = if (centered) contentView.measuredWidth / 2 else 0

        popupWindow.showAsDropDown(anchor, xDelta, yDelta)

        if (SdkCore.isScreenReaderEnabled()) {
            // Lets screen readers announce the tooltip as soon as it appears.
            contentView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }

        if (firstShow) {
            firstShow = false
        }

        // Dismiss the popup after six seconds.
        handler.postDelayed({ dismissPopup() }, 6000L)
    }

}
