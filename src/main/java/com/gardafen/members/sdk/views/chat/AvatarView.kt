/*
 * Shows a chat participant's avatar. With no participant it shows a placeholder. When an avatar
 * link is present it loads that URL into the web image view, and otherwise, or when that load
 * fails, it shows the participant's initials. Initials replace the image by making the initials
 * view visible and the image invisible.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.image.ImageCallback
import app.res.R
import chat.message.ChatParticipant
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView

class AvatarView : FrameLayout {
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        inflate(context, R.layout.view_avatar, this)
    }

    fun setPlaceholderImage(resId: Int) {
        val imageView = findViewById<WebImageView>(R.id.wivAttachmentAvatar)

        imageView.setImageResource(resId)
    }

    //This Method is used to set the avatar image or initials for the chat message view
    fun setAvatarImage(messageParticipant: ChatParticipant?) {

        //The ImageView that will display the image
        val imageView = findViewById<WebImageView>(R.id.wivAttachmentAvatar)

        if (messageParticipant == null) {
            imageView.setImageResource(R.drawable.ic_avatar_placeholder)
            return
        }

        val avatarLink = messageParticipant.avatarUrl
        // The literal text "null" also counts as a missing link, so it leads to initials instead
        // of a load attempt.
        if (avatarLink != null && avatarLink != "null") {

            val loadCallback: ImageCallback = AvatarLoadCallback(
                messageParticipant,
                this,
                imageView
            )

            imageView.loadImage(avatarLink, loadCallback, false)
        }
        else {
            showInitials(this, imageView, messageParticipant)
        }
    }

    private class AvatarLoadCallback(
        private val participant: ChatParticipant,
        private val avatarView: AvatarView,
        private val imageView: WebImageView
    ) : ImageCallback {
        /**
         * Only failure is handled, so on success the loaded image stays shown.
         */
        override fun onLoadFailed() {
            showInitials(avatarView, imageView, participant)
        }
    }

    companion object {
        /**
         * This lives in the companion so the nested callback, which holds no outer reference, can
         * call it with explicit views.
         */
        private fun showInitials(avatarView: AvatarView, imageView: WebImageView, chatParticipant: ChatParticipant) {
            val initialsView = avatarView.findViewById<TdAvatarInitials>(R.id.tdAvatarInitials)

            initialsView.visibility = VISIBLE
            // INVISIBLE, not GONE, so the image keeps its space in the FrameLayout.
            imageView.visibility = INVISIBLE

            initialsView.setInitials(chatParticipant)
        }
    }
}
