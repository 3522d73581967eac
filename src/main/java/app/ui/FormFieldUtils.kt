/*
 * Predicates on Field2 that decide whether a field's title carries links or a usable action.
 */
@file:JvmName("FormFieldUtils")

package app.ui

import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Link
import org.json.JSONObject

fun Field2.getFieldData(): JSONObject? {
    // The safe cast yields null when the key is missing or holds something other than a
    // JSONObject.
    return (this.data?.get("field_data") as? JSONObject)
}

fun Field2.hasBoldLink(): Boolean {
    return this.links?.let { links ->
        this.title ?: return false

        links.any { link ->
            link.url != "http://bold" && matchesLinkText(link)
        }
    } ?: false
}

fun Field2.matchesLinkText(link: Link?): Boolean {
    // True only when the link's text appears as a substring of the title.
    return link?.string?.let { linkText ->
        this.title?.contains(linkText) == true
    } ?: false
}

fun Field2.hasOptionHeading(): Boolean {
    return params?.contains("TDFieldOptionHeading") == true
}

fun Field2.hasMatchingTitleLink(): Boolean {
    // Needs a non-null title and exactly one link whose text equals text.toString(), ignoring
    // case.
    return title?.let { linkTitle ->
        links?.let { actionLinks ->
            actionLinks.isNotEmpty() &&
                    actionLinks.size == 1 &&
                    actionLinks[0].string.equals(text.toString(), ignoreCase = true)
        }
    } ?: false
}

fun Field2.hasActionableContent(): Boolean {
    // && binds tighter than ||, so hasBoldLink alone is enough. Otherwise action must be non-null
    // with a non-empty type, because a null action makes the type check fail.
    return (action != null || clickActionListener != null) && !action?.type.isNullOrEmpty() || hasBoldLink()
}
