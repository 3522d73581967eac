/*
 * Builds the spoken text for a chat message row from the sender, description, sent time and action
 * count, recomputing each value on every read.
 */
package com.gardafen.members.sdk.views.chat

import accessibility.ViewAccessibilityDelegate
import android.view.View

// The [ViewAccessibilityDelegate] for the chat message view
open class ChatMessageAccessibilityHelper(
    view: View,
    private val description: String?,
    private val senderName: String?,
    private val actionCount: Int,
    private var sentText: String?
) : ViewAccessibilityDelegate<View>(view) {

    //region Properties
    private val sentOnText: String get() = sentText?.replace("Sent:", "").orEmpty().let {
        "${"Sent on".formatString()} $it"
    }
    //endregion

    override val labelDescription: String
        get() = "Message from".formatString()

    override val labelText: String?
        get() = senderName

    fun setSentText(sentText : String?) {
        this.sentText = sentText
    }

    /**
     * A null description makes the result start with ". ". For sentText "Sent: 10:30" the sent
     * part becomes "Sent on", two spaces, then "10:30".
     */
    override val stateDescription: String
        get() = "${description ?: ""}. $sentOnText"

    override val hintDescription: String?
        get() = when {
            // Example: 3 actions give "Message contains 3 actions. Swipe right to navigate
            // actions", and zero or fewer give no hint.
            actionCount <= 0 -> null
            else -> "${"Message contains".formatString()} $actionCount ${"actions".formatString()}. ${"Swipe right to navigate actions".formatString()}"
        }
}
