/*
 * Renders a chat message with tappable action rows and an optional attachment. bindExtras fills in
 * the message text, then adds a divider and a styled text row to the text's parent layout for each
 * action in the message data, and inserts any attachment above them. Each row's tag holds a Pair
 * of its Action and an enabled flag. Click handling, accessibility hints, tag matching and the
 * public enable and disable methods all read or rewrite that pair, and they redraw colors by row
 * index. The enable, disable and update methods need bindExtras to have run first, because it
 * creates the row list.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import accessibility.ViewAccessibilityDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.base.BaseScreen
import app.res.AssetRes
import app.res.ColorRes
import res.DimenRes
import app.ui.ColorHelper
import app.ui.FontStyles
import app.ui.TooltipPopup
import chat.message.ChatActionData
import chat.message.ChatMessage
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.TDTextView
import html.HtmlUtils
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class ChatActionsView(context: Context, field: Field2, controller: BaseScreen) :
    ChatMessageView(context, field, controller) {

    /**
     * Created on the first tap of a disabled action that has tooltip text, then reused for later
     * taps.
     */
    private var tooltipPopup: TooltipPopup? = null
    private var actionClickListener: ((Action?) -> Unit)? = null
    /**
     * Rows are kept in the same order as the message's actionsData, so a row's index also selects
     * its ChatActionData when its text is rebuilt.
     */
    private lateinit var actionViews: MutableList<TDTextView>

    private var messageText: TextView? = null

    /**
     * Relies on messageText having been found in bindExtras. Each call adds a divider and then the
     * row at the end of the text's parent, so a divider sits above every action.
     */
    private fun addActionView(actionData: ChatActionData) {
        val dividerView = createDivider()
        val actionView = createActionView(actionData)

        val parentView = messageText?.parent as ViewGroup

        parentView.addView(dividerView)
        parentView.addView(actionView)
    }

    private fun createDivider(): View {
        val dividerView = View(context, null)
        dividerView.setBackgroundColor(ContextCompat.getColor(context, ColorRes.colorNeutral))
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(
                DimenRes.dividerHeight)
        )
        dividerView.layoutParams = layoutParams

        return dividerView
    }

    private fun createActionView(actionData: ChatActionData): TDTextView {
        val padding = resources.getDimensionPixelSize(DimenRes.actionPadding)

        val actionView = TDTextView(context, null)

        // A missing flag means disabled when the row is first built.
        val isEnabled = actionData.isEnabled ?: false

        // Rows without an Action get no click listener, so they never report a click or show a
        // tooltip.
        actionData.action?.let {
            actionView.setOnClickListener { view -> handleActionClick(this, actionData, actionView, view) }
        }

        actionView.text = buildActionText(actionData, isEnabled)

        actionView.setPadding(padding, padding, padding, padding)
        // Pair of Action and enabled flag. It is read at click time and by the accessibility hint,
        // so later updates that replace it change behaviour without new listeners.
        actionView.tag = actionData.action to isEnabled
        actionView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        actionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)

        FontStyle.setFont(actionView, FontStyles.regularFont())

        actionViews.add(actionView)

        // The position is the list size after adding, so it is 1-based: the third row is announced
        // as "Action 3".
        ViewCompat.setAccessibilityDelegate(
            actionView,
            ActionAccessibilityHelper(
                actionView,
                actionViews.size
            )
        )

        return actionView
    }

    /**
     * Disabled rows use the neutral color, the same one used for the dividers, instead of the
     * action's named color.
     */
    private fun getActionColor(
        actionData: ChatActionData,
        isEnabled: Boolean
    ): Int {
        return if (isEnabled) {
            ColorHelper.getNamedColor(context, actionData.actionTextColor)
        } else {
            ContextCompat.getColor(context, ColorRes.colorNeutral)
        }
    }

    /**
     * Produces the title, a newline, then the action label. For example, text "Pay" and actionText
     * "Confirm" give "Pay\nConfirm", with the title color on 0..3 and the action color on 3..11,
     * so the newline takes the action color. With an empty title no newline is added and the whole
     * string takes the action color.
     */
    private fun buildActionText(actionData: ChatActionData, isEnabled: Boolean): SpannableStringBuilder {
        return SpannableStringBuilder(actionData.text).apply {

            if (length > 0) {
                append("\n")
            }

            append(actionData.actionText)

            val titleLen = actionData.text?.length ?: 0

            setSpan(
                ForegroundColorSpan(ColorHelper.getNamedColor(context, actionData.textColor)),
                0,
                titleLen,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            // Apply color based on enabled state
            setSpan(ForegroundColorSpan(getActionColor(actionData, isEnabled)), titleLen, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    /**
     * Resets the row list, so the list and numberOfActions reflect only this binding; with no
     * actionsData the list is empty and the count is zero.
     */
    private fun addActions() {
        actionViews = mutableListOf()

        chatMessage.data.actionsData?.forEach { actionData -> addActionView(actionData) }

        numberOfActions = actionViews.count()
    }

    /**
     * Only an attachment object with a "type" is shown: "preview" and "document" each get their
     * own view, and other types are ignored. The bound view goes in at index 0 of the message
     * text's parent, above the text and all action rows.
     */
    private fun addAttachment() {
        val attachment = SdkUtils.getFieldDataValue(field, "attachment")

        if (attachment is JSONObject && attachment.has("type")) {
            val view: View?
            var binder: AttachmentBinder? = null

            when (attachment.optString("type")) {
                "preview" -> {
                    val imageView = AttachmentImageView(context, null)
                    view = imageView
                    binder = imageView
                }
                "document" -> {
                    val documentView = AttachmentDocumentView(context, null)
                    view = documentView
                    binder = documentView
                }
                else -> {
                    view = null
                }
            }

            if (binder != null) {
                binder.bind(field, chatMessage, isUserMessage, controller)

                (messageText?.parent as? ViewGroup)?.let {
                    it.addView(view, 0)
                }
            }
        }
    }

    /**
     * The spoken hint follows the tag's enabled flag, so it tracks the state set by
     * updateActionView.
     */
    private class ActionAccessibilityHelper(view: TDTextView, private val position: Int) :
        ViewAccessibilityDelegate<TDTextView>(view) {
        override val labelDescription: String get() = "Action".formatString() + " " + position

        override val labelText: String? get() {
            return accessibleView.text.toString()
        }

        override val hintDescription: String get() {
            return (
                if ((accessibleView.tag as? Pair<*, *>)?.second == true) "Double click to activate" else "Disabled"
            ).formatString()
        }
    }

    /**
     * Matches a row to an incoming action when the row's text contains the action label and both
     * payload paths agree after one leading slash is stripped; for example, "/pay" and "pay"
     * match. Blank labels or blank row text never match, while two missing or blank paths count as
     * equal.
     */
    private fun matchesTag(actionData: ChatActionData, view: TextView): Boolean {
        val actionText = actionData.actionText?.takeUnless { it.isBlank() } ?: return false
        val actionPayloadPath = actionData.action?.value?.takeUnless { it.isBlank() }?.removeLeadingSlash()
        val viewText = view.text?.takeUnless { it.isBlank() } ?: return false
        val viewPayloadPath =
            ((view.tag as? Pair<*, *>)
                ?.first as Action?)
                ?.value
                ?.takeUnless { it.isBlank() }
                ?.removeLeadingSlash()

        return viewText.contains(actionText) && viewPayloadPath == actionPayloadPath
    }

    private fun String.removeLeadingSlash(): String = removePrefix("/")

    /**
     * Keeps the row's Action but replaces its flag, then rebuilds the text from the current
     * message's action at the same index to recolor it.
     */
    private fun updateActionView(view: TDTextView, index: Int, isEnabled: Boolean) {
        val existingAction = (view.tag as? Pair<*, *>)?.first as Action?
        view.tag = existingAction to isEnabled
        chatMessage.data.actionsData?.let { actionsData ->
            view.text = buildActionText(actionsData[index], isEnabled)
        }
    }

    private fun setAllActionsEnabled(isEnabled: Boolean) =
        actionViews.forEachIndexed { index, view -> updateActionView(view, index, isEnabled) }

    /**
     * Checks each incoming action against every row, so one action can update several rows. Here a
     * missing flag means enabled, unlike at creation.
     */
    private fun updateActionStates(actions: List<ChatActionData>) =
        actions.forEach { actionData ->
            actionViews.forEachIndexed { index, view ->
                if (matchesTag(actionData, view)) {
                    updateActionView(view, index, actionData.isEnabled ?: true)
                }
            }
        }

    override fun bindExtras() {
        super.bindExtras()

        findViewById<ViewGroup>(AssetRes.messageContainer).visibility = View.VISIBLE

        // HTML markup is rendered only when the field carries the HTML option; otherwise the text
        // is shown as it is.
        messageText = findViewById<TextView>(AssetRes.messageText)?.apply {
            text = if (field.params.contains("TDFieldOptionHTML")) HtmlUtils.fromHtml(field.text, 0) else field.text
            setTextColor(ContextCompat.getColor(context, ColorRes.colorText))
        }

        FontStyle.setFont(messageText, FontStyles.regularFont())

        // Auto-responses hide the timestamp and drop the bubble's bottom margin.
        if (field.params.contains("TDFieldOptionMessagingAutoResponse")) {
            this.tvTimestamp?.visibility = View.GONE
            (findViewById<FrameLayout>(AssetRes.messageBubble).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
        }

        // Must come after the messageText lookup, since both the actions and the attachment are
        // added to its parent.
        addActions()

        addAttachment()
    }

    /**
     * Updates the state of an action tag to disabled if it has the
     * "shouldDisableAction" boolean flag in the payload.
     */
    fun disableFlaggedActions() {
        // Only disables rows; rows whose Action has no payload data are left as they are.
        actionViews
            .withIndex()
            .filter { ((it.value.tag as? Pair<*, *>)?.first as Action?)?.data?.optBoolean("shouldDisableAction") ?: false }
            .forEach { (index, view) -> updateActionView(view, index, false) }
    }

    fun disableAllActions() {
        setAllActionsEnabled(false)
    }

    /**
     * Disables every row whose Action type is not in the list, including rows with no Action; it
     * never re-enables a row.
     */
    fun disableUnsafeActions(safeActionTypes: Array<String>) {
        actionViews
            .withIndex()
            .filter { ((it.value.tag as? Pair<*, *>)?.first as Action?)?.type !in safeActionTypes }
            .forEach { (index, view) -> updateActionView(view, index, false) }
    }

    fun enableAllActions() {
        setAllActionsEnabled(true)
    }

    /**
     * Only updates existing rows through tag matching; no rows are added or removed for the new
     * message.
     */
    fun onMessageUpdated(newMessage: ChatMessage) {
        newMessage.data.actionsData?.let { updateActionStates(it) }
    }

    fun setActionClick(actionClick: (Action?) -> Unit) {
        actionClickListener = actionClick
    }

    companion object {
        private fun handleActionClick(
            chatActions: ChatActionsView,
            actionData: ChatActionData,
            textField: TDTextView,
            view: View
        ) {
            // An enabled row passes its Action to the listener set by setActionClick; a disabled
            // row shows its tooltip text, if any, anchored to the row.
            if ((view.tag as? Pair<*, *>)?.second == true) {
                chatActions.actionClickListener?.invoke(actionData.action)
            } else {
                actionData.tooltipData?.text?.let {
                    if (chatActions.tooltipPopup == null) {
                        chatActions.tooltipPopup = TooltipPopup(chatActions.context)
                    }
                    chatActions.tooltipPopup?.showAnchored(textField, it, true)
                }
            }
        }
    }
}
