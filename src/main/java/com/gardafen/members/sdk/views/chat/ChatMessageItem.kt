/*
 * Defines what a chat message row exposes: its message, its field and two ways to set its avatar.
 */
package com.gardafen.members.sdk.views.chat

import chat.message.ChatMessage
import chat.message.ChatParticipant
import com.gardafen.members.sdk.data.Field2

interface ChatMessageItem {
    val chatMessage: ChatMessage
    val viewField: Field2
    fun setAvatarImage(avatarUrl: ChatParticipant?)
    fun setAvatarImage(fileName: String)
}
