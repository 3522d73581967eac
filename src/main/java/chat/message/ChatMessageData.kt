/*
 * Reads chat message values out of a Field2 through SdkUtils.getFieldDataValue. Participant id,
 * timestamp, first-unread flag and timestamp colour are read once, at construction. Actions,
 * attachment and message id are read from the field again on every access, so each read of
 * actionsData or attachmentData builds new objects.
 */
package chat.message

import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.utils.SdkUtils
import org.json.JSONArray
import org.json.JSONObject

data class ChatMessageData(
    private val field: Field2
) {

    val participantId = (SdkUtils.getFieldDataValue(field, "participantId") as Int?).toString()
    val timestamp = SdkUtils.getFieldDataValue(field, BUBBLE_TIMESTAMP_KEY) as String?
    val isFirstUnread = SdkUtils.getFieldDataValue(field, "isFirstUnread") as Boolean? ?: false
    val timestampTextColor = SdkUtils.getFieldDataValue(field, BUBBLE_TIMESTAMP_COLOR_KEY) as String?

    val actionsData: List<ChatActionData>?
        get() {
            val actionsArray = SdkUtils.getFieldDataValue(this.field, ChatActionData.ACTIONS_KEY)
            // Any value that is not a JSONArray, including a missing one, gives null rather than
            // an empty list.
            if (actionsArray !is JSONArray) {
                return null
            }
            val actionsData = ArrayList<ChatActionData>()
            for (i in 0 until actionsArray.length()) {
                val rawData: JSONObject = actionsArray.optJSONObject(i)
                val actionData = ChatActionData(rawData)
                actionsData.add(actionData)
            }
            return actionsData
        }

    val attachmentData: AttachmentData?
        get() {
            // Only a JSONObject value produces an attachment; anything else gives null.
            return when (val data = SdkUtils.getFieldDataValue(this.field, AttachmentData.ATTACHMENT_KEY)) {
                is JSONObject -> AttachmentData(data)
                else -> null
            }
        }

    val messageId: Int?
        get() {
            // The message_id key wins over messageId. A value that is not an Int under either key
            // counts as absent, so if both keys fail the result is null.
            val messageIdNewField = SdkUtils.getFieldDataValue(this.field, "message_id") as? Int
            messageIdNewField?.let {
                return messageIdNewField
            }

            val messageIdLegacyField = SdkUtils.getFieldDataValue(this.field, "messageId") as? Int
            messageIdLegacyField?.let {
                return messageIdLegacyField
            }

            return null
        }

    companion object {
        const val BUBBLE_TIMESTAMP_KEY = "bubbleTimestamp"
        const val BUBBLE_TIMESTAMP_COLOR_KEY = "timestampLabelColor"
    }
}
