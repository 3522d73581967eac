/*
 * Chat row for an image attachment. During construction the base frame calls bindExtras, which
 * shows and tints the AttachmentImageView, binds it to this row's field, message and side, and
 * removes it from accessibility. The row's own delegate then speaks the message as one node,
 * marked as an image and with a fixed hint for opening it.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.base.BaseScreen
import app.res.R
import app.ui.ColorHelper
import com.gardafen.members.sdk.data.Field2

// [ChatMessageView] that displays an attached image.
@SuppressLint("ViewConstructor")
class AttachmentImageMessageView(context: Context, field: Field2, controller: BaseScreen) :
    ChatMessageView(context, field, controller) {

    override fun bindExtras() {
        super.bindExtras()
        // The imageContainer id is itself the AttachmentImageView, so the tint and the binding
        // apply to the image view and not to a wrapper.
        findViewById<AttachmentImageView>(R.id.imageContainer).apply {
            visibility = VISIBLE
            backgroundTintList = ColorStateList.valueOf(
                ColorHelper.getNamedColor(context, viewField.color)
            )
            // The label picks this row's controller instead of the image view's own controller
            // property.
            bind(viewField, chatMessage, isUserMessage, this@AttachmentImageMessageView.controller)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    override fun installAccessibilityDelegate() {
        ImageAccessibilityHelper(view = this, description = chatMessage.attachmentData?.description, senderName = messageParticipant?.name, sentText = findViewById<TextView>(R.id.tdTimestamp).text.toString()).also {
            ViewCompat.setAccessibilityDelegate(this, it)
        }
    }

    //region Accessibility Helper
    private class ImageAccessibilityHelper(
        view: View,
        description: String?,
        senderName: String?,
        sentText: String?
    ) : ChatMessageAccessibilityHelper(
        // Mandatory fields (from superclass constructor)
        view = view,
        description = description,
        senderName = senderName,
        actionCount = 0,  // Not applicable for this subclass
        sentText = sentText
    ) {
        override val nameDescription: String?
            get() = "${"Image".formatString()} ${super.nameDescription}"

        override val stateDescription: String
            get() = "${"Image Description".formatString()}. ${super.stateDescription}"

        /**
         * This replaces the base hint, which would be null here because actionCount is fixed at 0.
         */
        override val hintDescription: String?
            get() = "Double tap to open image".formatString()
    }
    //endregion
}
