/*
 * Wraps one inbox conversation row from JSON. Display fields are read eagerly, and the init block
 * fills the inherited ChatItem state: date, read flag and id. Equality between two rows compares
 * only their message room numbers.
 */
package chat.message

import app.ui.formatInboxDate
import org.json.JSONObject

internal data class TDMessageV2(
    override val rawData: JSONObject
) : ChatItem(rawData) {

    val messageRoomId: Int = rawData.optInt("message_room_id", -1)
    val title: String = rawData.optString("title")
    val subtitle: String = rawData.optString("subtitle")
    val providerName: String? = obtainProviderName()
    val avatarUrl: String = rawData.optString("thumbnail_url")
    val avatarColor: String = rawData.optString("avatar_color")
    val avatarTextColor: String = rawData.optString("avatar_text_color")
    val isEmpty: Boolean get() = cellType == "no_conversations"

    private val cellType: String = rawData.optString("cell_type")

    init {
        val messageDate = rawData.optString("message_date")
        this.updatedAt = formatInboxDate(messageDate)
        // A missing read flag counts as viewed.
        this.viewed = rawData.optBoolean("read", true)
        // Room number 7 gives the id "MV27", and a missing number gives "MV2-1".
        this.id = "$ID_PREFIX$messageRoomId"
    }

    override fun equals(other: Any?) =
        if (other is TDMessageV2) messageRoomId == other.messageRoomId
        else super.equals(other)

    override fun hashCode() = super.hashCode() + messageRoomId

    private fun obtainProviderName() : String? {
        // This is null without a consultation object, and a missing name part leaves an empty
        // string, so a lone first name ends with a space.
        return rawData.optJSONObject("consultation")?.run {
            "${optString("provider_first_name")} ${optString("provider_last_name")}"
        }
    }

    companion object {
        private const val ID_PREFIX = "MV2"
    }
}
