/*
 * Drives scroll-triggered paging. A subclass's scroll listener measures the distance to the
 * loading edge, asks nextRequest for the next page value, shows a spinner and passes the value to
 * the PaginationListener. The loading flag blocks further requests until onLoadSuccess,
 * dismissSpinner or finish removes the spinner. finished stops requests until restartWith clears
 * it, and subclasses may set it, even inside nextRequest.
 */
package app.chat.paging

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import app.res.ColorRes2
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner
import org.json.JSONObject

abstract class AbstractPaginator<T>(
    private val scrollView: ScreenScrollView,
    private val pageSize: Int,
    private val scrollOrientation: ScrollOrientation,
    private val paginationListener: PaginationListener<T>,
    private val itemsContainer: ViewGroup?,
    private val context: Context
)
{
    protected var finished: Boolean = false
    private var loading: Boolean = false
    var responseJson: JSONObject? = null

    private fun showSpinner()
    {
        // Prevents a second spinner when a request fires while one is still shown.
        if (spinner != null) return

        val newSpinner = TDProgressSpinner(context).apply {
            val space = context.resources.getDimensionPixelSize(ColorRes2.spinnerSize)
            val margin = context.resources.getDimensionPixelSize(ColorRes2.spinnerMargin)
            layoutParams = LinearLayout.LayoutParams(space, space).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, margin, 0, margin)
            }
        }
        itemsContainer?.run {
            // For downward paging the spinner goes before the container's last child, and for
            // reverse paging at the top; with no container nothing is added and spinner stays
            // null.
            val index = if (scrollOrientation == ScrollOrientation.DEFAULT) {
                childCount - 1
            } else 0
            addView(newSpinner, index)
            spinner = newSpinner
        }
    }

    private fun hideSpinner()
    {
        // Clearing loading here is what lets the scroll listener issue the next request.
        loading = false
        spinner?.let {
            itemsContainer?.removeView(it)
            spinner = null
        }
    }

    private var spinner: TDProgressSpinner? = null

    fun finish()
    {
        finished = true
        hideSpinner()
    }

    fun detachScrollListener()
    {
        val vto = scrollView.viewTreeObserver
        vto.removeOnScrollChangedListener(createScrollListener())
    }

    fun dismissSpinner()
    {
        hideSpinner()
    }

    fun onLoadSuccess(json: JSONObject? = null)
    {
        responseJson = json
        hideSpinner()
    }

    fun restartWith(json: JSONObject)
    {
        finished = false
        responseJson = json
    }

    abstract fun nextRequest(): T?

    abstract fun createScrollListener(): ViewTreeObserver.OnScrollChangedListener

    inner class ScrollListener : ViewTreeObserver.OnScrollChangedListener
    {
        override fun onScrollChanged()
        {
            // Only the last child is measured: for DEFAULT, its bottom minus the viewport's bottom
            // edge is the pixels left to scroll (bottom 3000, height 1000, scrollY 1700 gives
            // 300); for REVERSE the distance is scrollY, the gap to the top.
            val child: View = scrollView.getChildAt(scrollView.childCount - 1)

            val atThreshold = when (scrollOrientation)
            {
                ScrollOrientation.DEFAULT -> {
                    val diff = (child.bottom - (scrollView.height + scrollView.scrollY))
                    diff
                }
                ScrollOrientation.REVERSE -> {
                    scrollView.scrollY
                }
            }

            // pageSize acts as a pixel threshold here; finished is checked again after nextRequest
            // because a subclass may mark the last page while building the request.
            if ((!finished) && (!loading) && (atThreshold <= pageSize))
            {
                val page = nextRequest()
                if (!finished)
                {
                    loading = true
                    showSpinner()
                    paginationListener.onPageRequested(page)
                }
            }
        }
    }

    enum class ScrollOrientation
    {
        DEFAULT,
        REVERSE
    }
}
