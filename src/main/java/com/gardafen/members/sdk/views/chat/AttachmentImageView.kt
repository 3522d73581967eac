/*
 * Image attachment inside a chat bubble. bind stores the screen controller, loads the attachment
 * URL into the image, fills and aligns the optional caption, and sets a click listener that passes
 * the attachment's action to the controller. The controller must be stored before the image loads,
 * because loading uses the controller's activity as its context.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseScreen
import app.image.ImageLoader
import app.res.R
import app.ui.FontStyles
import chat.message.ChatMessage
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.TDTextView

@SuppressLint("ViewConstructor")
class AttachmentImageView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AttachmentBinder {
    private lateinit var controller : BaseScreen
    /**
     * This is null when the layout has no imageDescription view, and then the caption step does
     * nothing.
     */
    private var descriptionView: TDTextView? = null

    init {
        inflate(context, R.layout.view_chat_attachment_image, this)
    }

    /**
     * Performs the attachment's action when the image is clicked.
     */
    private fun onImageClicked(controller: BaseScreen, chatMessage: ChatMessage, view: View) {
        val action = chatMessage.attachmentData?.action
        controller.onFieldAction(action, null)
    }

    private fun setImage(url: String?) {
        // A missing URL returns early and leaves the image the view already shows.
        if (url == null) return
        val context = controller.activity
        ImageLoader.loadImage(context, url, findViewById<ImageView>(R.id.chatImageView), null, false)
    }

    private fun setImageDescription(description: String?) {
        descriptionView?.run {
            FontStyle.setFont(this, FontStyles.regularFont())
            text = description
        }
    }

    //region Attachment Binder
    /**
     * Binds a [Field2] to this view class.
     */
    override fun bind(field: Field2, message: ChatMessage, isMe: Boolean, controller: BaseScreen) {
        this.controller = controller
        descriptionView = findViewById<TDTextView?>(R.id.imageDescription)?.apply {
            // Only user messages change the caption's gravity, aligning it to the end side like
            // the user's bubble.
            if (isMe) gravity = Gravity.END
        }
        setImage(message.attachmentData?.url)
        setImageDescription(message.attachmentData?.description)
        setOnClickListener { view -> onImageClicked(controller, message, view) }
    }
    //endregion
}
