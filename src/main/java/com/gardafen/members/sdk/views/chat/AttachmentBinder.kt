package com.gardafen.members.sdk.views.chat

import app.base.BaseScreen
import chat.message.ChatMessage
import com.gardafen.members.sdk.data.Field2

/**
 * Implemented by the attachment views inside a chat message. The message views call bind from
 * bindExtras, passing the same field, message and sender flag that they use themselves.
 */
interface AttachmentBinder {
    /**
     * Binds all [Field2] and other associated data to this view class.
     *
     * @param field BINDING: The field containing the data for this view
     * @param message BINDING: The [ChatMessage] from the screen
     * @param isMe BINDING: True if this is a user's message, false otherwise.
     */
    fun bind(field: Field2, message: ChatMessage, isMe: Boolean, controller: BaseScreen)
}
