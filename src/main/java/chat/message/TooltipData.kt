/*
 * Reads tooltip text from optional JSON; text is null only without an object.
 */
package chat.message

import org.json.JSONObject

data class TooltipData(private val rawObject: JSONObject?) {
    val text = rawObject?.optString(TEXT_KEY)

    companion object {
        private const val TEXT_KEY = "text"
    }
}
