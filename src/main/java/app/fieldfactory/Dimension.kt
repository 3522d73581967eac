/*
 * Converts dimension strings to typed values and back: "content" and "parent" are keywords, a
 * trailing "%" marks a percentage, and anything else must parse as a whole number of dp.
 */
package app.fieldfactory

import com.gardafen.members.sdk.utils.SdkUtils

class Dimension(val type: DimensionType, val value: Float = 0.0f) {
    fun format() : String {
        return when(type) {
            // Fractional dp are truncated, so DP 12.7 formats as "12".
            DimensionType.DP -> value.toInt().toString()
            // Float interpolation keeps the decimal, so PERCENT 50 formats as "50.0%".
            DimensionType.PERCENT -> "$value%"
            DimensionType.PARENT -> "parent"
            DimensionType.CONTENT -> "content"
        }
    }

    companion object {
        @JvmStatic
        fun parse(value: String) : Dimension? {
            return if (value == "content")
                Dimension(DimensionType.CONTENT)
            else if (value == "parent")
                Dimension(DimensionType.PARENT)
            else if (value.endsWith("%")) {
                // Every "%" is stripped, not only the last; an unparsable number makes the whole
                // result null.
                val valueWithoutPercent = SdkUtils.parseFloatOrNull(value.replace("%", ""))
                if (valueWithoutPercent != null) {
                    Dimension(DimensionType.PERCENT, valueWithoutPercent)
                }
                else {
                    null
                }
            }
            else {
                val valueInt = SdkUtils.parseIntOrDefault(value)
                // The parse result -1 is treated as invalid and gives null.
                if (valueInt == -1) {
                    null
                }
                else {
                    Dimension(DimensionType.DP, valueInt.toFloat())
                }
            }
        }
    }
}
