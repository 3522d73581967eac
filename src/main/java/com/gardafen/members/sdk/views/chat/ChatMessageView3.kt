/*
 * Shows one chat message as a bubble in a room, built on ChatBubble, with a ChatMessage made from
 * the same field. The avatar comes from the participant's URL when that URL is usable. Otherwise,
 * or when loading fails, an initials view is placed in the icon's slot. The timestamp text goes
 * through formatRoomDate with this class's pattern, both for accessibility at construction and for
 * display when render lays out the row.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import app.base.BaseScreen
import app.image.ImageCallback
import app.res.ColorRes2
import app.ui.formatRoomDate
import app.ui.ViewUtils
import chat.message.ChatMessage
import chat.message.ChatMessageData
import chat.message.ChatParticipant
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.TdAvatarInitials

@SuppressLint("ViewConstructor")
class ChatMessageView3(
    context: Context,
    field: Field2,
    controller: BaseScreen
) :
    ChatBubble(context as MainActivity, field, controller), ChatMessageItem, ChatBubbleView {
    private val message: ChatMessage = ChatMessage(field)
    override val chatMessage: ChatMessage
        get() = message
    private var initialsView: TDTextView? = null
    override fun getTimestampKey(): String = ChatMessageData.BUBBLE_TIMESTAMP_KEY

    override fun setAvatarImage(participant: ChatParticipant?) {
        val imageUrl = participant?.avatarUrl
        // A literal "null" string is treated like a missing URL.
        if (imageUrl != null && imageUrl != "null") {
            loadIconImage(imageUrl, object : ImageCallback {
                override fun onLoadFailed() {
                    showInitials(participant)
                }
            }, false)
        } else {
            showInitials(participant)
        }
        // Runs on both paths, whichever way the avatar ends up shown, so the icon's bottom margin
        // is always applied.
        applyAvatarMargin()
    }

    override fun setAvatarImage(fileName: String) {
        iconView.setImageResource(
            ViewUtils.getDrawableId(
                context,
                fileName
            )
        )
    }

    private fun showInitials(participant: ChatParticipant?) {
        // Reuses iconParams so the initials take the icon's position. The icon is made INVISIBLE
        // rather than GONE, so its space stays reserved.
        val initialsView = TdAvatarInitials(context, null)
        initialsView.layoutParams = iconParams
        initialsView.setInitials(participant)
        this.initialsView = initialsView
        addView(initialsView)
        iconView.visibility = INVISIBLE
    }

    override fun getTimestampColorKey(): String? {
        return ChatMessageData.BUBBLE_TIMESTAMP_COLOR_KEY
    }

    override val viewField: Field2
        get() = getField()

    override fun getTimestampLabelMargin(): Int {
        return 0
    }

    init {
        // Runs after the superclass constructor, so it formats whatever text timestampView holds
        // at that point.
        accessibilityDelegate.setSentText(formatTimestamp())
    }

    private fun applyAvatarMargin() {
        iconParams.bottomMargin = getIconMargin()
        iconView.setLayoutParams(iconParams)
    }

    override fun getBubbleFrameBottom(): Float {
        // Adds the text's top margin, its measured height and the icon margin, for example 12 + 40
        // + 8 = 60. measuredHeight only has meaning after a measure pass.
        return (textParams.topMargin + messageText.measuredHeight + getIconMargin()).toFloat()
    }

    protected override fun getTimestampPattern(): String? {
        return "YYYY-MM-dd'T'HH:mm:ssZ"
    }

    private fun formatTimestamp(): String? {
        val timestampText = timestampView.text.toString()
        return formatRoomDate(timestampText, getTimestampPattern())
    }

    private fun setMessageRoomTimestamp(visible: Boolean): Unit {
        // INVISIBLE keeps the timestamp's space in the layout. When visible, the text is replaced
        // by its formatted form and the bottom margin is set to 0.
        if (!visible) {
            timestampView.setVisibility(INVISIBLE)
        } else {
            timestampView.text = formatTimestamp()
            timestampParams.bottomMargin = 0
            timestampView.setLayoutParams(timestampParams)
        }
    }

    /** Once in the room's list: the room's time format and the bubble's entrance. */
    override fun render() = updateTimestampLayout()

    /**
     * Sets the timestamp, starts the entrance animation and gives the row equal top and bottom
     * margins from room_message_margin.
     */
    fun updateTimestampLayout(visible: Boolean = true) {
        setMessageRoomTimestamp(visible)
        animateIn(null)
        rowParams.topMargin =
            getResources().getDimensionPixelSize(ColorRes2.room_message_margin)
        rowParams.bottomMargin =
            getResources().getDimensionPixelSize(ColorRes2.room_message_margin)
        this.setLayoutParams(rowParams)
    }
}
