package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import app.ui2.localize
import com.gardafen.members.sdk.data.Field2

/**
 * Marker line shown above the first unread message of a message room.
 */
class UnreadMessageView(context: Context, field: Field2) : TDTextView(context, null) {

    init {
        gravity = Gravity.CENTER
        text = field.title
        field.view = this
    }

    companion object FACTORY {
        const val TYPE = "unreadMessageMarker"

        /**
         * The field that stands for the marker among the room's message fields.
         */
        fun create(): Field2 {
            val field = Field2()
            field.type = TYPE
            field.name = TYPE
            field.title = "Unread messages".localize() ?: "Unread messages"
            return field
        }
    }
}
