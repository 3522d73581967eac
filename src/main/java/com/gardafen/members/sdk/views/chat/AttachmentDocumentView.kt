package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseScreen
import app.res.R
import app.ui.FontStyles
import app.ui.ColorHelper
import app.ui2.NumberFormatter
import app.ui2.localize
import chat.message.ChatMessage
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.TDTextView

@SuppressLint("ViewConstructor")
class AttachmentDocumentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AttachmentBinder {
    private lateinit var field: Field2
    private lateinit var chatMessage: ChatMessage
    private var userMessage = false

    init {
        // Inflating inside init means the layout's children already exist when bind later looks
        // them up by id.
        inflate(context, R.layout.view_chat_attachment_document, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // Only the horizontal padding is replaced; the top and bottom padding from the layout or
        // attributes are kept.
        val padding = resources.getDimension(R.dimen.chat_attachment_spacing).toInt()
        setPadding(padding, paddingTop, padding, paddingBottom)
    }

    //region Static UI Configurations
    /**
     * Builds the description text: the given description, the file extension on a new line
     * and, when a positive file size is known, the size in MB.
     */
    private fun buildDescriptionText(description: String?): String {
        // The text is the description, then the extension on the next line. For description
        // "Report", extension "pdf" and a fileSize that formats to 1.5, it reads "Report\npdf |
        // 1.5" followed by localize("MB") with no space.
        val extension = chatMessage.attachmentData?.attachmentExtension
        val sb = StringBuilder().apply {
            append(description ?: "")
            append("\n")
            append(extension ?: "")

            // Get the size if it's available
            chatMessage.attachmentData?.fileSize?.toDouble()?.let { size ->
                if (size > 0) {
                    append(" | ")
                    append(NumberFormatter.formatDecimal(size, 1))
                    append("MB".localize())
                }
            }
        }
        return sb.toString()
    }

    /**
     * Adds a download icon beside the [TDTextView] of this view:
     * before it for the user's own messages, after it otherwise.
     */
    private fun addDownloadIcon() {
        val innerMarginSize = resources.getDimensionPixelSize(R.dimen.chat_attachment_spacing)
        val imageView = ImageView(context).apply {
            setImageResource(R.drawable.ic_document_download_icon)
            val padding = resources.getDimensionPixelSize(R.dimen.chat_attachment_inner_padding)
            setPadding(padding, padding, padding, padding)
            setBackgroundResource(R.drawable.chat_file_radius_dark)
        }

        // Apply margins to the ImageView
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // The margin always sits on the side facing the text. For the user's messages the icon
            // comes first and gets an end margin; for others it comes last and gets a start
            // margin.
            if (userMessage) {
                setMarginEnd(innerMarginSize)
            } else {
                setMarginStart(innerMarginSize)
            }
        }

        imageView.layoutParams = layoutParams

        // Index 0 puts the icon before the inflated children; childCount appends it after them.
        val index = if (userMessage) 0 else childCount
        addView(imageView, index)
    }
    //endregion

    /**
     * Invoked from a click listener.
     *
     * Performs the action included in the attachment data of the [chatMessage].
     *
     * @param chatMessage The associated [ChatMessage]
     * @param controller The current screen controller for the associated screen
     */
    private fun onAttachmentClicked(controller: BaseScreen, chatMessage: ChatMessage, view: View) {
        // A missing attachmentData passes a null action to performAction.
        val action = chatMessage.attachmentData?.action
        controller.onFieldAction(action, null)
    }

    /**
     * Styles the description [TDTextView] with the field's text color and sets
     * the text built from the given description.
     */
    private fun setOtherDescription(description: String?) {
        findViewById<TDTextView>(R.id.attachmentDescription).run {
            FontStyle.setFont(this, FontStyles.regularFont())
            // field must already be assigned, so bind sets the properties before calling this
            // method.
            setTextColor(ColorHelper.getNamedColor(context, field.textColor))
            text = buildDescriptionText(description)
        }
    }

    //region Attachment Binder
    /**
     * Binds a [Field2] to this view class.
     */
    override fun bind(field: Field2, message: ChatMessage, isMe: Boolean, controller: BaseScreen) {
        // These three properties must be set before setOtherDescription and addDownloadIcon, which
        // read them.
        this.field = field
        this.chatMessage = message
        this.userMessage = isMe
        setOtherDescription(message.attachmentData?.description)
        addDownloadIcon()
        // The click listener captures the controller and message given to this bind call.
        setOnClickListener { view -> onAttachmentClicked(controller, message, view) }
    }
    //endregion
}
