/*
 * Shows a non-interactive informational chat entry: a title and body text in the small body font,
 * with colors and an avatar taken from the field's data. All setup happens once in the
 * constructor. The view holds no value, so the value and layout callbacks do nothing. create
 * builds the view, adds it to the group, and then applies the field's margins.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.fieldfactory.FieldLayoutBuilder
import app.res.AssetRes
import app.res.LayoutIds
import app.ui.ColorHelper
import app.ui.FontStyles
import app.ui.FieldWidget
import app.ui.ViewUtils
import chat.message.ChatMessage
import chat.message.ChatParticipant
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.TDTextView
import org.json.JSONObject

class ChatInfoMessageView(context: Context, tdField: Field2) : FrameLayout(context), FieldWidget, ChatMessageItem {

    private val field: Field2
    override val chatMessage: ChatMessage
    var participant: ChatParticipant? = null

    override val viewField: Field2
        get() = this.field
    override fun getField(): Field2 = field

    override fun getBottomMargin(): Int = 0

    /**
     * The body color always comes from the field, while the title color changes only when
     * "title_color" is a string. A "participant" object both sets the avatar and is kept in
     * participant.
     */
    init {
        field = tdField
        field.view = this

        chatMessage = ChatMessage(tdField)
        val view = View.inflate(getContext(), LayoutIds.chatInfoMessage, this)
        val textTitle = view.findViewById<TDTextView>(AssetRes.titleText)
        val textContent = view.findViewById<TDTextView>(AssetRes.contentText)
        textTitle.setText(tdField.title)
        textContent.setText(tdField.text)
        FontStyle.setFont(textTitle, FontStyles.regularFont().withSmallBodySize(getContext()))
        FontStyle.setFont(textContent, FontStyles.regularFont().withSmallBodySize(getContext()))
        textContent.setTextColor(ColorHelper.getNamedColor(context, tdField.textColor))
        val titleColor = SdkUtils.getFieldDataValue(tdField, "title_color")
        if (titleColor is String) {
            textTitle.setTextColor(ColorHelper.getNamedColor(context, titleColor))
        }

        val participantObj = SdkUtils.getFieldDataValue(tdField, "participant")
        if (participantObj is JSONObject) {
            val p = ChatParticipant.Factory.fromJson(participantObj)
            setAvatarImage(p)
            participant = p
        }

        field.view = this

        updateContentDescription()
    }

    /**
     * Screen readers hear the title and text as one description, separated by a period and a line
     * break.
     */
    private fun updateContentDescription() {
        setContentDescription(field.title + ". \n " + field.text)
    }

    /**
     * Always null, since the entry has no input.
     */
    override fun getFieldValue(): Void? = null

    override fun setFieldValue(value: Any?) {}

    override fun clearValue() {
    }

    override fun refreshLayout() {}

    /**
     * Looks up the avatar from the root of the view hierarchy rather than from this view, and does
     * nothing when none is found.
     */
    override fun setAvatarImage(chatParticipant: ChatParticipant?) {
        val avatarView: AvatarView? = rootView.findViewById(AssetRes.avatarView)
        if (avatarView != null) {
            avatarView.setAvatarImage(chatParticipant)
        }
    }

    override fun setAvatarImage(fileName: String) {
        val avatarView: AvatarView? = rootView.findViewById(AssetRes.avatarView)
        if (avatarView != null) {
            avatarView.setPlaceholderImage(ViewUtils.getDrawableId(context, fileName))
        }
    }

    companion object {
        /**
         * Returns the result of adding the view to the group; the margins are applied whether or
         * not that succeeded.
         */
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int): Boolean {
            val view: ChatInfoMessageView = ChatInfoMessageView(context, field)
            val res: Boolean =
                FieldLayoutBuilder.addFieldToGroup(context, root, index, view, field)
            FieldLayoutBuilder.applyFieldMargins(context, field)
            return res
        }
    }
}
