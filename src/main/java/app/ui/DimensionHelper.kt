/*
 * Converts dimension resources and dp values to whole pixels.
 */
package app.ui

import android.content.Context
import kotlin.math.roundToInt

object DimensionHelper {

    fun getPixelOffset(context: Context, resId: Int): Int {
        return context.resources.getDimensionPixelOffset(resId)
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        // Rounds to the nearest pixel. For example, 76 dp at density 2.75 gives 209.
        return (density * dp).roundToInt()
    }
}
