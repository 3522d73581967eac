/*
 * Text helpers that join and uppercase leading words, take initials, and localize strings through
 * the SDK session listener.
 */
package app.ui2

import app.ui.TdLog
import com.gardafen.members.sdk.SdkCore
import java.util.Locale

/**
 * Joins the first count space-separated words without spaces and uppercases them, so "ann lee roe"
 * gives "ANNLEE" and null gives "". A double space yields an empty word that counts toward count.
 */
internal fun firstWordsUpper(text: String?, count: Int = 2)
    = if (text.isNullOrEmpty()) (text ?: "") else text.split(" ")
        .map { it.trim() }
        .take(count)
        .joinToString("")
        .uppercase(Locale.ROOT)

/** The first letters of the first two words, uppercased: "ann lee roe" gives "AL". */
internal fun String.initials() = split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase(Locale.ROOT)

internal fun String.localize(vararg params: Any?): String?
{
    // With no session listener set, it logs an error and returns null, so callers must handle
    // null.
    val activityHelper = SdkCore.sessionListener
        ?: run { TdLog.logError(this, "String [$this] can't be localized as ApiInstance.activityHelper is null"); return null }

    return activityHelper.getLocalizedString(this, *params)
}

internal fun String.fixDateFormat(): String
{
    // The pattern and its spaced-out replacement are both localized. If either one can't be
    // localized, or the text doesn't contain the pattern, the text comes back unchanged.
    val dateFormat = "MM/DD/YYYY".localize() ?: return this
    val dateFormatFixed = "M M / D D / Y Y Y Y".localize() ?: return this

    if (!contains(dateFormat))
        return this

    return replace(dateFormat, dateFormatFixed)
}
