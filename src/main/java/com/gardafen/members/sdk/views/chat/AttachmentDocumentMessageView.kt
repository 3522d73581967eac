/*
 * Chat row for a document attachment that builds on the base message frame. The base class calls
 * bindExtras while the row is being built, so the attachment container is shown, tinted and bound
 * before the accessibility delegate is installed. The delegate reads the whole row as one node and
 * adds the file extension and size to the spoken state. The inner document view is kept out of the
 * accessibility tree.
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
import app.ui2.NumberFormatter
import com.gardafen.members.sdk.data.Field2

// [ChatMessageView] that displays a document icon that will launch the attachment when clicked on.
@SuppressLint("ViewConstructor")
class AttachmentDocumentMessageView(context: Context, field: Field2, controller: BaseScreen) :
    ChatMessageView(context, field, controller) {

    override fun bindExtras() {
        super.bindExtras()

        // The field's named color tints the container, so document bubbles take the field's color.
        val backgroundColor = ColorHelper.getNamedColor(context, viewField.color)

        findViewById<View>(R.id.attachmentContainer).apply {
            visibility = VISIBLE
            backgroundTintList = ColorStateList.valueOf(backgroundColor)

            // This looks inside the container, not the whole row. AttachmentDocumentView.bind adds
            // a new download icon on every call, so this must run only once per view.
            findViewById<AttachmentDocumentView>(R.id.attachmentDocumentView).let {
                it.bind(viewField, chatMessage, isUserMessage, controller)
                it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
    }

    override fun installAccessibilityDelegate() {
        // The sent text is read from the timestamp view, which setUpViews has already filled
        // before the base init calls this.
        DocumentAccessibilityHelper(
            view = this,
            description = chatMessage.attachmentData?.description,
            senderName = messageParticipant?.name,
            sentText = findViewById<TextView>(R.id.tdTimestamp).text.toString(),
            attachmentExtension = chatMessage.attachmentData?.attachmentExtension,
            fileSize = chatMessage.attachmentData?.fileSize
        ).also {
            ViewCompat.setAccessibilityDelegate(this, it)
        }
    }

    //region Accessibility Helper
    private class DocumentAccessibilityHelper(
        view: View,
        description: String?,
        senderName: String?,
        sentText: String?,
        private val attachmentExtension : String?,
        private val fileSize : Double?
    ) : ChatMessageAccessibilityHelper(
        // Mandatory fields (from superclass constructor)
        view = view,
        description = description,
        senderName = senderName,
        actionCount = 0,  // Not applicable for this subclass
        sentText = sentText
    ) {
        override val nameDescription: String
            get() = "${"Attachment".formatString()} ${super.nameDescription}"

        /**
         * Example: extension "pdf" and description "Q" give "Description. Q. Sent on … pdf file
         * <size> MB". A null size falls to 0.0 and reads "0.0 MB", and a missing extension leaves
         * a blank.
         */
        override val stateDescription: String
            get() = "${"Description".formatString()}. ${super.stateDescription}. ${attachmentExtension ?: ""} ${"file".formatString()} ${fileSize?.let { NumberFormatter.formatDecimal(it, 1) } ?: 0.0} ${"MB".formatString()}"

        override val hintDescription: String
            get() = "Double tap to open attachment".formatString()
    }
    //endregion
}
