/*
 * Shows initials derived from a name on a tinted avatar background, with both colours looked up by
 * name.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import androidx.core.content.ContextCompat
import chat.message.ChatParticipant
import app.ui2.firstWordsUpper
import app.res.DrawableIds
import app.ui.ColorHelper.getNamedColor

class TdAvatarInitials(context: Context, attr: AttributeSet?) : TDTextView(context, attr) {
  init {
    background = ContextCompat.getDrawable(context, DrawableIds.avatarBackground)
    gravity = Gravity.CENTER
  }

  fun applyInitials(name: String?, avatarColor: String?, avatarTextColor: String?) {
    text = firstWordsUpper(name)
    // The drawable is fetched again before being tinted on every call.
    background = ContextCompat.getDrawable(context, DrawableIds.avatarBackground)
    backgroundTintList = ColorStateList.valueOf(getNamedColor(context, avatarColor))
    setTextColor(getNamedColor(context, avatarTextColor))
  }

  fun setInitials(participant: ChatParticipant?) {
    // A null participant passes null for the name and both colours.
    applyInitials(participant?.name, participant?.avatarColor, participant?.avatarTextColor)
  }
}
