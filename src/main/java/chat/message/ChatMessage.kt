/*
 * Wraps a Field2 in a ChatMessageData built once at construction. Its getters return the
 * participant id, message id and attachment, reading each one from that data on every access.
 */
package chat.message

import com.gardafen.members.sdk.data.Field2

data class ChatMessage(
    private val field: Field2
) {
    private var participantIdValue: String? = null
    private var messageIdValue: Int? = null
    private var attachmentDataValue: AttachmentData? = null

    val data = ChatMessageData(field)

    val participantId: String?
        get() {
            return data.participantId
        }

    val messageId: Int?
        get() {
            return data.messageId

        }

    val attachmentData: AttachmentData?
        get() {
            return data.attachmentData
        }
}
