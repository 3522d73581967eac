/*
 * A form text label centered on both axes with only top and bottom padding, plus a factory that
 * builds one for a field and adds it to a parent group.
 */
package com.gardafen.members.sdk.views.chat

import android.view.Gravity
import android.view.ViewGroup
import app.fieldfactory.FieldLayoutBuilder
import app.res.R
import app.screens.ScreenCallbacks
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.FormTextLabelTextView

class CenteredLabelTextView (context : BaseActivity, field : Field2, controllerActions : ScreenCallbacks) : FormTextLabelTextView(context, field, controllerActions) {

    init {
        gravity = Gravity.CENTER

        // Start and end padding are zero, and top and bottom both use the attachment inner padding
        // dimension.
        setPaddingRelative(
            0,
            context.resources.getDimensionPixelSize(R.dimen.chat_attachment_inner_padding),
            0,
            context.resources.getDimensionPixelSize(R.dimen.chat_attachment_inner_padding)
        )
    }

    companion object Factory {
        fun create(
            context : BaseActivity,
            root : ViewGroup,
            field : Field2,
            index : Int,
            controllerActions: ScreenCallbacks
        ): Boolean {
            val view = CenteredLabelTextView(context, field, controllerActions)

            val builder = FieldLayoutBuilder

            val added = builder.addFieldToGroup(context, root, index, view, field)

            builder.applyFieldMargins(context, field)

            // Returns whether addFieldToGroup added the view. Margins are applied whether or not
            // it did.
            return added
        }
    }
}
