/*
 * Called with each page value a paginator asks to load, which may be null.
 */
package app.chat.paging

interface PaginationListener<T>
{
    fun onPageRequested(page: T?)
}
