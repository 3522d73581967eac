/*
 * Reads an attachment's type, url, description, extension and action from a JSON object once, at
 * construction, while fileSize is worked out again on each read. When rawObject is null, every
 * string and the action come out null; a present object with a missing key does not give null.
 */
package chat.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ActionParser
import org.json.JSONObject

data class AttachmentData(
    private val rawObject: JSONObject?
) {

    val type: String? = rawObject?.optString(TYPE_KEY)
    val url: String? = rawObject?.optString(URL_KEY)
    val description: String? = rawObject?.optString(DESCRIPTION_KEY)
    val attachmentExtension: String? = rawObject?.optString(MESSAGE_ATTACHMENT_EXTENSION)
    val action: Action? = ActionParser.parseAction(rawObject?.optJSONObject(ACTION_KEY))

    val fileSize: Double
        get() {
            if (rawObject == null) {
                return 0.0
            }
            // Divides the byte count by 1024 * 1024, so 2097152 gives 2.0. A missing key makes
            // optDouble yield NaN.
            return rawObject.optDouble(FILE_SIZE_KEY) / (1024 * 1024)
        }

    companion object {
        const val ATTACHMENT_KEY = "attachment"
        const val ATTACHMENT_TYPE_IMAGE = "preview"
        const val ATTACHMENT_TYPE_DOCUMENT = "document"
        const val TYPE_KEY = "type"
        const val URL_KEY = "url"
        const val DESCRIPTION_KEY = "description"
        const val FILE_SIZE_KEY = "fileSize"
        const val ACTION_KEY = "action"
        const val MESSAGE_ATTACHMENT_EXTENSION = "messageAttachmentExtension"
    }
}
