/*
 * Base chat message row built from a Field2. Construction inflates the shared layout, reads the
 * field's params to tell whether the message is the user's, and formats the timestamp. It then
 * aligns the bubble to the matching side, runs the bindExtras hook, links the field back to this
 * view and installs the accessibility delegate. Subclasses add their content only through
 * bindExtras and installAccessibilityDelegate, which this class's init calls, so those overrides
 * run before any subclass property initializers.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.base.BaseScreen
import app.res.R
import app.ui.FontStyles
import app.ui.ColorHelper
import app.ui.formatRoomDate
import app.ui.ViewUtils
import chat.message.ChatMessage
import chat.message.ChatParticipant
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.WebImageView

/**
 * The context must be a MainActivity; any other context fails the cast when the row is built.
 */
@SuppressLint("ViewConstructor")
//This class is used to create the base view for each Chat Message
open class ChatMessageView(context : Context, override val viewField: Field2, val controller : BaseScreen) : FrameLayout(context as MainActivity), ChatMessageItem {
    override val chatMessage : ChatMessage = ChatMessage(viewField)
    protected var tvTimestamp: TextView? = null
    /**
     * This is null when the field's data has no "participant" entry or the entry is not a
     * ChatParticipant.
     */
    val messageParticipant : ChatParticipant? = viewField.data["participant"] as? ChatParticipant
    protected var numberOfActions = 0
    protected var isUserMessage : Boolean = false

    //region Value Getters & Setters
    val field: Field2 get() = viewField
    //endregion

    //region View Setup
    init {
        setUpViews()
        initAccessibility()
    }

    open fun bindExtras() { }

    private fun setUpViews() {
        inflate(context, R.layout.view_chat_message, this)

        // The "TDFieldOptionRight" param marks the user's own message, which is drawn on the end
        // side.
        isUserMessage = viewField.params.contains("TDFieldOptionRight")
        setTimestamp(formatRoomDate(chatMessage.data.timestamp, "YYYY-MM-dd'T'HH:mm:ssZ"))
        val messageContainer = findViewById<LinearLayout>(R.id.tdMessageHolder)
        val messageArea = findViewById<LinearLayout>(R.id.messageArea)

        // This is assigned during init. The lateinit property is declared at the end of the class
        // with no initializer, so this value is kept.
        attachmentAvatar = findViewById(R.id.wivAttachmentAvatar)


        // Changing these params in place sets one side margin. User messages get a start margin,
        // which pushes the bubble toward the end, and other messages get an end margin.
        val margins = messageContainer.layoutParams as MarginLayoutParams
        val mainAxisSpacing = resources.getDimensionPixelSize(R.dimen.chat_message_side_margin)


        //region User Message Style
        if (isUserMessage) {
            messageArea.gravity = Gravity.END
            messageContainer.gravity = Gravity.END
            attachmentAvatar.visibility = View.GONE
            margins.marginStart = mainAxisSpacing
        }
        //endregion

        //region Participant Message Style
        else {
            messageContainer.gravity = Gravity.START
            margins.marginEnd = mainAxisSpacing
        }
        //endregion

        bindExtras()

        // Lets code that holds the field reach this row.
        this.viewField.view = this
    }
    //endregion

    //region Accessibility
    private fun initAccessibility() {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // The timestamp is not read on its own, because the delegate folds its text into the
        // spoken sent time.
        findViewById<TextView>(R.id.tdTimestamp).run {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        installAccessibilityDelegate()
    }
    //endregion

    //region Helpers
    private fun setTimestamp(timestamp: String?) {
        findViewById<TextView?>(R.id.tdTimestamp)?.run {
            FontStyle.setFont(this, FontStyles.regularFontScaled())
            text = timestamp
            setTextColor(ColorHelper.getNamedColor(context, chatMessage.data.timestampTextColor))
        }
        tvTimestamp = findViewById(R.id.tdTimestamp)

    }

    /**
     * Used to install [accessibility] support for a Chat Message.
     */
    protected open fun installAccessibilityDelegate() {

        val descriptionString = viewField.text
        val nameString = messageParticipant?.name
        val timestampString = tvTimestamp?.text.toString()

        ChatMessageAccessibilityHelper(
            this,
            description = descriptionString,
            senderName = nameString,
            sentText = timestampString,
            actionCount = numberOfActions
        ).also {
            ViewCompat.setAccessibilityDelegate(this, it)
        }
    }
    //endregion

    //region ChatAdapter
    override fun setAvatarImage(avatarUrl: ChatParticipant?) {
        // Only rows for other participants load an avatar.
        if (!isUserMessage) {
            val avatarView = findViewById<AvatarView>(R.id.drawerAvatarView)
            avatarView.setAvatarImage(avatarUrl)
        }
    }

    override fun setAvatarImage(fileName: String) {
        // The file name is turned into a drawable id, which is set directly on the avatar image.
        attachmentAvatar.setImageResource(ViewUtils.getDrawableId(context, fileName))
    }
    //endregion

    private lateinit var attachmentAvatar : WebImageView
}
