/*
 * Tracks the height of each shown view by id. After every show or hide it calls moveView with the
 * negative of the largest remaining height, or 0 when none remain.
 */
package app.ui

import android.util.SparseArray
import androidx.core.util.valueIterator

class ElevationTracker(private val elevationCallback: ElevationCallback) : ElevationListener {
    private val heights = SparseArray<Float>()

    override fun onShowView(viewId: Int, height: Float, duration: Long?) {
        // Showing the same id again replaces its height rather than adding an entry.
        heights.put(viewId, height)
        val value = heights.valueIterator().asSequence().maxByOrNull { it } ?: 0F
        elevationCallback.moveView(-value, duration)
    }

    override fun onHideView(viewId: Int, duration: Long?) {
        heights.remove(viewId)
        val value = heights.valueIterator().asSequence().maxByOrNull { it } ?: 0F
        elevationCallback.moveView(-value)
    }

    interface ElevationCallback {
        fun moveView(distance: Float, duration: Long? = null)
    }
}
