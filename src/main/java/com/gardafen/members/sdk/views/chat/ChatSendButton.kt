/*
 * Image button for sending a chat message. It starts disabled and switches between the given
 * enabled color and the theme's disabled color whenever its enabled state changes. Its
 * accessibility text tells users how to enable it or use it.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.res.ColorRes
import res.DimenRes
import app.res.DrawableIds
import accessibility.ViewAccessibilityDelegate
import com.gardafen.members.sdk.views.TDImageButton

class ChatSendButton(context: Context, private val enabledColor: Int) : TDImageButton(context) {

    /**
     * Declared before init, so it is already set when the init block calls setEnabled.
     */
    private val disabledColor = ContextCompat.getColor(context, ColorRes.colorDisabled)

    init {
        setImageResource(DrawableIds.sendIcon)
        isEnabled = false

        context.resources.getDimensionPixelSize(DimenRes.sendButtonPadding).let {
            setPadding(it, it, it, it)
        }

        ViewCompat.setAccessibilityDelegate(this, SendButtonAccessibilityHelper(this))
    }

    /**
     * Every color change goes through here, including the initial disabled state set in init.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setButtonColor(if (enabled) enabledColor else disabledColor)
    }

    private class SendButtonAccessibilityHelper(view: ChatSendButton) :
        ViewAccessibilityDelegate<ChatSendButton>(view) {
        override val roleDescription: String get() = "button".formatString()

        override val labelDescription: String? get() {
            return accessibleView.contentDescription?.toString()
        }

        /**
         * Only a disabled button gets this extra label; an enabled one gets the send hint instead.
         */
        override val labelText: String? get() {
            return if (!accessibleView.isEnabled) {
                "Disabled. Type message to enable".formatString()
            } else null
        }

        override val hintDescription: String? get() {
            return if (accessibleView.isEnabled) {
                "Double tap to send".formatString()
            } else null
        }
    }
}
