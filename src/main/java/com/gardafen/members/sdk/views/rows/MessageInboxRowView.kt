/*
 * Shows one row of the message inbox and picks an empty-state layout or a normal message layout
 * from whether tdMessageV2 is empty, which MessageRow receives as emptyState. bindData drives the
 * work. It fills the labels, and for non-empty rows it also sets up clicks, the avatar, the unread
 * dot, the background and ellipsizing. It then places the row in the container and resizes a
 * nearby blank view. The avatar loads from a URL with a callback that falls back to initials, the
 * same fallback used when there is no usable URL.
 */
package com.gardafen.members.sdk.views.rows

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.image.ImageCallback
import app.res.ColorRes2
import app.res.DrawableIds
import app.res.LayoutIds
import app.res.ViewIds
import app.cells.DetailCell
import app.cells.ListRow
import app.screens.ResultListScreen
import app.ui.ColorHelper
import app.ui.FontStyles
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.BlankView
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView

@SuppressLint("ViewConstructor")
class MessageInboxRowView(
    context: MainActivity,
    val tableRowData: DetailCell,
    listViewController: ResultListScreen,
    layoutView: LinearLayout?,
    position: Int
) : MessageRow(
    context,
    tableRowData,
    listViewController,
    layoutView,
    position,
    tableRowData.tdMessageV2.isEmpty
) {
    override fun addRowView(
        listViewController: ResultListScreen?, rowData: ListRow?,
        position: Int, layoutView: LinearLayout?
    ) {
        // Without a rowPosition the row goes through the superclass path; with one, addRowViewAt
        // inserts it at that position.
        val rowPosition: Int? = (rowData as DetailCell).rowPosition
        if (rowPosition == null) {
            super.addRowView(listViewController, rowData, position, layoutView)
        } else {
            addRowViewAt(listViewController, rowData, position, layoutView, rowPosition, true)
        }
    }

    @SuppressLint("InflateParams")
    override fun inflateLayout() {
        val inflater: LayoutInflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val layoutId = when {
            emptyState -> LayoutIds.message_inbox_empty_row
            else -> LayoutIds.message_inbox_row
        }

        // Inflating with a null parent means the layout root's layout_ attributes are not applied.
        // The inflated view is then added to this row and kept as rowBackground.
        this.rowBackground = inflater.inflate(layoutId,null)
        this.addView(this.rowBackground)
    }

    override fun bindData() {
        bindNameLabel(rowData)
        bindSubLabel(rowData)
        bindRightLabel(rowData)
        // Empty-state rows get labels only: no click handling, avatar, unread dot, background or
        // ellipsizing.
        if (!emptyState) {
            bindClick(controller, rowData, this)

            // A row that is not a DetailCell skips the avatar and the unread indicator instead of
            // throwing.
            val detailCellRow = rowData as? DetailCell

            detailCellRow?.let {
                loadAvatarImage(detailCellRow)
                updateViewedIndicator(detailCellRow)
            }

            bindBackground(controller, rowData, position)
            bindEllipsize(rowData)
        }
        // The row is placed before adjustNextRowLayout runs, because that method finds nearby
        // children of the container by index.
        addRowView(controller, rowData, position, container)
        adjustNextRowLayout(controller)
    }

    override fun bindNameLabel(rowData: ListRow?): TextView {
        val nameLabel = super.bindNameLabel(rowData)

        // The empty state sizes the label to its content and uses the header size; message rows
        // use the inbox title size.
        if (emptyState) {
            nameLabel.layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
            nameLabel.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT

            FontStyle.setFont(
                nameLabel,
                FontStyles.boldFont().withHeaderSize(context)
            )
        } else {
            FontStyle.setFont(
                nameLabel,
                FontStyles.boldFont().fontWithSize(context, ColorRes2.inbox_title_text_size)
            )
        }
        return nameLabel
    }

    override fun bindSubLabel(rowData: ListRow) {
        super.bindSubLabel(rowData)
        // Only the empty state forces the sub label to be visible, with its text and the subtitle
        // font.
        if (emptyState) {
            subLabelView.text = rowData.subLabel
            subLabelView.visibility = View.VISIBLE
            FontStyle.setFont(
                subLabelView,
                FontStyles.regularFont().fontWithSize(context, ColorRes2.inbox_subtitle_text_size)
            )
        } else {
            FontStyle.setFont(
                nameLabelView,
                FontStyles.boldFont().fontWithSize(context, ColorRes2.inbox_title_text_size)
            )
        }
    }

    private fun adjustNextRowLayout(listViewController: ResultListScreen?) {
        val rowPosition: Int? = (rowData as DetailCell).rowPosition
        listViewController?.let { controller ->
            val container: LinearLayout? = controller.contentLayout
            container?.let {
                // Resize the blank view that follows this row in the list
                val nextRow = when (rowPosition) {
                    // With no rowPosition this takes the second-to-last child of contentLayout;
                    // with rowPosition 3 it takes child 4. An index out of range makes getChildAt
                    // return null, which fails the BlankView check, so nothing changes.
                    null -> container.getChildAt(container.childCount - 2)
                    else -> container.getChildAt(rowPosition + 1)
                }

                // Only a BlankView is resized, to full width and blank_row_height.
                if (nextRow is BlankView) {
                    nextRow.layoutParams = LinearLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        context.resources.getDimensionPixelSize(ColorRes2.blank_row_height)
                    )
                }
            }
        }
    }

    private fun loadAvatarImage(tableRowData: DetailCell) {
        val avatarImageView: WebImageView = findViewById<WebImageView>(ViewIds.common_row_chat_image)
        val avatarInitialView: TdAvatarInitials = findViewById<TdAvatarInitials>(ViewIds.common_row_chat_image_initials)
        val imageUrl = tableRowData.tdMessageV2.avatarUrl
        // Blank URLs and the literal "null" string skip loading and show initials at once.
        if (!imageUrl.isBlank() && imageUrl != "null") {
            avatarImageView.loadImage(
                imageUrl,
                AvatarLoadCallback(
                    avatarImageView,
                    avatarInitialView,
                    tableRowData,
                    this
                ),
                false
            )
        } else {
            showInitialsAvatar(avatarImageView, avatarInitialView, tableRowData, this)
        }
    }

    /**
     * A nested rather than inner class, so it holds the row explicitly. It only reacts to a failed
     * load, switching to initials.
     */
    class AvatarLoadCallback(
        private val imageView: WebImageView,
        private val initial: TdAvatarInitials,
        private val tableRowData: DetailCell,
        private val me: MessageInboxRowView
    ) : ImageCallback {
        override fun onLoadFailed() {
            showInitialsAvatar(imageView, initial, tableRowData, me)
        }
    }

    private fun updateViewedIndicator(tableRowData: DetailCell) {
        val viewedIndicator = findViewById<View>(ViewIds.message_unread_indicator) as ImageView
        viewedIndicator.setImageResource(DrawableIds.unread_dot)
        // Viewed rows hide the dot with INVISIBLE, so the layout keeps its space; unread rows tint
        // it with the named colour from tintColor.
        if (tableRowData.tdMessageV2.viewed) {
            viewedIndicator.visibility = View.INVISIBLE
        } else {
            viewedIndicator.setColorFilter(
                ColorHelper.getNamedColor(context,tableRowData.tintColor)
            )
            viewedIndicator.visibility = View.VISIBLE
        }
    }



    companion object {
        /**
         * Kept in the companion so the nested AvatarLoadCallback can call it. It hides the image,
         * shows the initials view filled from the provider name and avatar colours, and sets its
         * font from avatar_initials_text_size.
         */
        private fun showInitialsAvatar(
            imageView: WebImageView,
            initial: TdAvatarInitials,
            data: DetailCell,
            row: MessageInboxRowView
        ) {
            imageView.setVisibility(View.INVISIBLE)
            initial.setVisibility(View.VISIBLE)

            val avatarMessage = data.tdMessageV2
            initial.applyInitials(
                avatarMessage.providerName,
                avatarMessage.avatarColor,
                avatarMessage.avatarTextColor
            )
            FontStyle.setFont(
                initial,
                FontStyles.regularFont().fontWithSize(row.context, ColorRes2.avatar_initials_text_size)
            )
        }
    }
}
