/*
 * Reports views, by id, being shown with a height or hidden.
 */
package app.ui

interface ElevationListener {
    fun onShowView(viewId: Int, height: Float, duration: Long? = null)
    fun onHideView(viewId: Int, duration: Long?)
}
