package com.gardafen.members.sdk.views.chat

/**
 * A chat bubble that draws its content once it is attached to the message list.
 */
interface ChatBubbleView {
    fun render()
}
