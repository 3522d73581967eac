package app.ui2

import java.util.Locale

object NumberFormatter {

    /**
     * Rounds to the given number of decimals in the device locale, e.g. (1.46, 1) gives "1.5".
     */
    fun formatDecimal(value: Double, decimals: Int): String =
        String.format(Locale.getDefault(), "%.${decimals}f", value)
}
