/*
 * Resolve a theme color through DimensionHelper, or find a drawable id by name, which is 0 when no
 * such drawable exists.
 */
package app.ui2

import android.content.Context
import app.ui.DimensionHelper

internal fun Context.getThemeColor(resId: Int)
    = DimensionHelper.getPixelOffset(this, resId)

internal fun Context.getDrawableIdByName(name: String)
    = resources.getIdentifier(name, "drawable", packageName)
