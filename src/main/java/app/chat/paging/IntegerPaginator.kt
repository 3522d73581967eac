/*
 * Pages upward by integer page number, requesting once the scroll view is within 200 pixels of its
 * top.
 */
package app.chat.paging

import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.gardafen.members.sdk.views.ScreenScrollView

class IntegerPaginator(
        scrollView: ScreenScrollView,
        paginationListener: PaginationListener<Int>,
        itemsContainer: ViewGroup,
        context: Context)
    : AbstractPaginator<Int>(
        scrollView,
        200,
        AbstractPaginator.ScrollOrientation.REVERSE,
        paginationListener,
        itemsContainer,
        context)
{
    private var prevPage: Int? = null

    /**
     * Declared above init so it is already set when init registers it.
     */
    private val scrollListener = ScrollListener()

    init
    {
        val vto = scrollView.viewTreeObserver
        vto.addOnScrollChangedListener(createScrollListener())
    }

    override fun nextRequest(): Int?
    {
        if (finished) return null
        // The first request reads prev_page from the last response (optInt gives 0 if missing);
        // afterwards the value stored by setPrevPage is used.
        return if (prevPage == null) {
            responseJson?.optInt("prev_page")
        } else prevPage
    }

    override fun createScrollListener(): ViewTreeObserver.OnScrollChangedListener
    {
        return scrollListener
    }

    fun setPrevPage(page: Int?)
    {
        // A null page means nothing earlier remains, so requests stop.
        if (page == null) {
            finished = true
        }
        prevPage = page
    }
}
