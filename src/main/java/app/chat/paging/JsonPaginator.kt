/*
 * Pages downward with JSON request bodies, triggering within 400 pixels of the bottom and asking
 * for the page after the last response's page.
 */
package app.chat.paging

import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.ui.TdLog
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONException
import org.json.JSONObject

class JsonPaginator(
        scrollView: ScreenScrollView,
        paginationListener: PaginationListener<JSONObject>,
        itemsContainer: ViewGroup,
        context: Context)
    : AbstractPaginator<JSONObject>(
        scrollView,
        400,
        AbstractPaginator.ScrollOrientation.DEFAULT,
        paginationListener,
        itemsContainer,
        context)
{
    /**
     * finished is set when page equals total_pages (3 and 3), so nothing is sent; page 2 of 3
     * requests page 3 with per_page 10. Missing keys read as 0 and finish paging; with no response
     * an empty object is returned.
     */
    override fun nextRequest(): JSONObject = JSONObject().apply {
        responseJson?.let {
            val totalPages = it.optInt("total_pages")
            val currentPage = it.optInt("page")
            finished = (totalPages == currentPage)
            val nextPage = currentPage + 1
            try {
                put("page", nextPage)
                put("per_page", JsonDefaults.perPageSize)
            } catch (ex: JSONException) {
                TdLog.logError(this@JsonPaginator, ex.message)
            }
        }
    }

    object JsonDefaults
    {
        const val perPageSize = 10
    }

    /**
     * Must precede init, which registers it.
     */
    private val scrollListener = ScrollListener()

    init
    {
        val vto = scrollView.viewTreeObserver
        vto.addOnScrollChangedListener(createScrollListener())
    }

    override fun createScrollListener(): ViewTreeObserver.OnScrollChangedListener
    {
        return scrollListener
    }
}
