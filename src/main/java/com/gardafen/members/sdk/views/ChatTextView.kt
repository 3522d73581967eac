/*
 * Renders a field's text as a centred, full-width line in a chat list, acting as a chat message
 * item that has no avatar. Kotlin runs the chatMessage initializer before the trailing init block,
 * so the message already exists when setUpView styles the view; createView then adds the view to
 * its parent and records it on the field.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import chat.message.ChatMessage
import chat.message.ChatParticipant
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.chat.ChatMessageItem
import app.fieldfactory.FieldLayoutBuilder
import res.DimenIds
import app.ui.FontStyles
import app.ui.ColorHelper.getNamedColor

@SuppressLint("ViewConstructor")
internal class ChatTextView(context: Context, private val field: Field2) : AppCompatTextView(context), ChatMessageItem {
  override val chatMessage = ChatMessage(field)

  override val viewField: Field2
    get() = this.field

  /**
   * This item draws no avatar, so both avatar setters do nothing.
   */
  override fun setAvatarImage(fileName: String) {
  }

  override fun setAvatarImage(participant: ChatParticipant?) {
  }

  private fun setUpLayoutParams() {
    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    layoutParams.marginStart = context.resources.getDimension(DimenIds.chatTextHorizontalMargin).toInt()
    layoutParams.marginEnd = context.resources.getDimension(DimenIds.chatTextHorizontalMargin).toInt()
    layoutParams.topMargin = context.resources.getDimension(DimenIds.chatTextVerticalMargin).toInt()
    layoutParams.bottomMargin = context.resources.getDimension(DimenIds.chatTextVerticalMargin).toInt()
    // Horizontal and vertical margins come from two dimension resources, whose pixel values are
    // truncated to Int.
    setLayoutParams(layoutParams)
  }

  private fun setUpView() {
    text = field.text
    // A field without a text colour falls back to the named colour gray.
    setTextColor(getNamedColor(context, field.textColor ?: "gray"))
    textAlignment = View.TEXT_ALIGNMENT_CENTER
    FontStyle.setFont(this, FontStyles.regularFont())
    gravity = Gravity.CENTER
    setUpLayoutParams()
  }

  companion object ChatTextFactory {
    fun createView(context: Context, contentView: ViewGroup, field: Field2, index: Int): Boolean {
      val view = ChatTextView(context, field)
      FieldLayoutBuilder.addFieldView(view, contentView, index)
      field.view = view
      return true
    }
  }

  init {
    setUpView()
  }
}
