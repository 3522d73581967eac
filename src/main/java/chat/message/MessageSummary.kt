package chat.message

import app.ui.formatInboxDate
import org.json.JSONObject

/**
 * One thread of the message center's thread list.
 */
internal class MessageSummary(
    override val rawData: JSONObject
) : ChatItem(rawData) {

    @JvmField var subject: String = rawData.optString("subject")
    @JvmField var latestMessage: String = rawData.optString("latest_message")
    @JvmField var updatedAtCleanStr: String
    // A missing message id gives the string "null", which the list screen checks for.
    @JvmField var messageID: String = rawData.opt("message_id")?.toString() ?: "null"
    @JvmField var numThreads: Int = rawData.optInt("num_threads")

    init {
        this.id = rawData.optString("id")
        this.updatedAt = rawData.optString("updated_at")
        this.updatedAtCleanStr = formatInboxDate(updatedAt ?: "")
        this.viewed = rawData.optBoolean("viewed", true)
    }
}
