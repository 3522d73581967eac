/*
 * Parses a chat participant from JSON into an immutable value, and supplies a fixed placeholder
 * participant for automatic responses.
 */
package chat.message

import app.data.JsonDataFactory
import app.ui2.localize
import org.json.JSONObject

data class ChatParticipant(
    val id: String,
    val avatarUrl: String?,
    val name: String,
    val type: String,
    val avatarColor: String,
    val avatarTextColor: String
) {

    companion object Factory : JsonDataFactory<ChatParticipant> {
        const val SYSTEM_USER_TYPE = "SystemUser"
        const val AVATAR_COLOR_KEY = "avatar_color"
        const val AVATAR_TEXT_COLOR_KEY = "avatar_text_color"

        /**
         * Id, type and colors are empty, and the name falls back to an empty string when
         * localization yields null.
         */
        val AUTO_RESPONSE_PARTICIPANT = ChatParticipant(
            id = "",
            avatarUrl = null,
            name = "System".localize() ?: "",
            type = "",
            avatarColor = "",
            avatarTextColor = ""
        )

        /**
         * The numeric participantId becomes a string, so a missing id gives "-1"; getString throws
         * a JSONException when imageUrl is absent, while the other fields fall back to empty
         * strings.
         */
        override fun fromJson(rawData: JSONObject) = ChatParticipant(
            rawData.optInt("participantId", -1).toString(),
            rawData.getString("imageUrl"),
            rawData.optString("name"),
            rawData.optString("type"),
            rawData.optString(AVATAR_COLOR_KEY),
            rawData.optString(AVATAR_TEXT_COLOR_KEY)
        )
    }
}
