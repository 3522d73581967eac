/*
 * Wraps one chat action entry from JSON. Its text, colours, enabled flag, action and optional
 * tooltip are all read into properties at construction, and a private helper builds the tooltip.
 */
package chat.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ActionParser
import org.json.JSONObject

data class ChatActionData(
    private val rawObject: JSONObject?
) {

    val text: String? = rawObject?.optString(TEXT_KEY)
    val textColor: String? = rawObject?.optString(TEXT_COLOR_KEY)
    val actionText: String? = rawObject?.optString(ACTION_TEXT_KEY)
    val actionTextColor: String? = rawObject?.optString(ACTION_TEXT_COLOR_KEY)
    /**
     * Defaults to true when the key is absent and is null only when rawObject is null. It is a
     * var, so callers can change it after parsing.
     */
    var isEnabled: Boolean? = rawObject?.optBoolean(IS_ENABLED_KEY, true)
    val action: Action? = ActionParser.parseAction(rawObject?.optJSONObject(ACTION_KEY))
    val tooltipData: TooltipData? = parseTooltip()

    private fun parseTooltip(): TooltipData? {
        // Gives null unless a tooltip object is present.
        return rawObject?.optJSONObject(TOOLTIP_KEY)?.let {
            TooltipData(it)
        }
    }

    companion object {
        const val ACTIONS_KEY = "actions"
        private const val TEXT_KEY = "text"
        private const val TEXT_COLOR_KEY = "textColor"
        private const val ACTION_TEXT_KEY = "actionText"
        private const val ACTION_TEXT_COLOR_KEY = "actionTextColor"
        private const val IS_ENABLED_KEY = "isEnabled"
        private const val ACTION_KEY = "action"
        private const val TOOLTIP_KEY = "tooltip"
    }
}
