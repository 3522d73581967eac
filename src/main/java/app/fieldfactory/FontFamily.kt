/*
 * Maps font name strings from layout data to typefaces held by SdkCore, and checks whether a
 * field's layout sets both a font and a size. fromCssName finds the enum entry by its name string,
 * and getTypeface then returns the matching SdkCore typeface, which may be null. applyLayout
 * relies on this to set a text view's typeface.
 */
package app.fieldfactory

import android.graphics.Typeface
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Layout

enum class FontFamily(val cssName: String) {
    EFFRA_LIGHT("effra-light"),

    EFFRA_LIGHT_ITALIC("effra-light-italic"),

    EFFRA_REGULAR("effra-regular"),

    EFFRA_REGULAR_ITALIC("effra-regular-italic"),

    EFFRA_MEDIUM("effra-medium"),

    EFFRA_MEDIUM_ITALIC("effra-medium-italic"),

    EFFRA_BOLD("effra-bold"),

    EFFRA_BOLD_ITALIC("effra-bold-italic");

    fun getTypeface(): Typeface? {
        return when (this) {
            EFFRA_LIGHT -> SdkCore.effraLight
            EFFRA_LIGHT_ITALIC -> SdkCore.effraLightItalic
            EFFRA_REGULAR -> SdkCore.effra
            EFFRA_REGULAR_ITALIC -> SdkCore.effraItalic
            EFFRA_MEDIUM -> SdkCore.effraMedium
            EFFRA_MEDIUM_ITALIC -> SdkCore.effraMediumItalic
            EFFRA_BOLD -> SdkCore.effraBold
            EFFRA_BOLD_ITALIC -> SdkCore.effraBoldItalic
        }
    }

    companion object {
        @JvmStatic
        fun fromCssName(value: String): FontFamily? {
            // Exact, case-sensitive match; an unknown name returns null.
            for (family in FontFamily.values()) {
                if (family.cssName == value) {
                    return family
                }
            }
            return null
        }

        @JvmStatic
        fun hasFont(field: Field2?): Boolean {
            val l: Layout? = field?.layout
            if ((l != null) )
                // A size and a font are both required; either one alone, or no layout, gives
                // false.
                if ((l.fontSize != null)  && (l.font != null))
                    return true

            return false
        }
    }
}
