/*
 * Shows a chat room. Message bubbles come from the screen's fields, from action responses, from
 * paged history fetches and from decrypted live PubNub messages. bindScreen reads the screen data
 * (participants, room id, tint, disclaimer) and sets up the navigation bar, the input prompt, the
 * scroll listener and the live subscription. The first onAppEvent then renders the existing
 * bubbles, adds the scroll-down button and starts pagination. Every new message passes through
 * insertUniqueMessages and insertUniqueMessage, which update a bubble already tracked in
 * chatBubbles by message id or render a new one. requestContext holds the values of the request
 * being built and is replaced with an empty FlowData after each live message, response and error.
 * paginationPending lets only one page request run at a time.
 */
package app.screens

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.iterator
import app.api.ApiError
import app.api.FieldsUpdateEvent
import app.api.FlowData
import app.base.BaseScreen
import app.base.ChatPromptScreen
import chat.message.ChatMessage
import chat.message.ChatParticipant
import chat.message.MessageRoomConfig
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.AttachmentPicker2
import com.gardafen.members.sdk.utils.JsonUtils
import com.gardafen.members.sdk.utils.ActionParser
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.ChatInputView
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.TextLabelView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.chat.CenteredLabelTextView
import com.gardafen.members.sdk.views.chat.ChatActionsView
import com.gardafen.members.sdk.views.chat.ChatBubbleView
import com.gardafen.members.sdk.views.chat.ChatInfoMessageView
import com.gardafen.members.sdk.views.chat.ChatMessageItem
import com.gardafen.members.sdk.views.chat.ChatSendButton
import app.transport.EncryptedMessage
import app.events.AppEvent
import app.events.EventSource
import app.ui2.localize
import app.ui2.requestAccessibilityFocus
import app.ui2.toFields
import java.util.Stack
import org.json.JSONArray
import org.json.JSONObject
import app.chat.paging.ChatDateDelimiters
import app.chat.paging.IntegerPaginator
import app.chat.paging.PaginationListener
import app.pubnub.DecryptListener
import app.pubnub.DecryptTask
import app.pubnub.PubNubEventCallback
import app.pubnub.PubNubManager
import app.res.ViewIds
import app.res.ColorRes
import app.res.ColorRes2
import app.res.DrawableIds
import app.ui.ColorHelper
import app.ui.getFieldData
import app.ui.isKeyboardOpen
import app.ui.TdLog

/**
 * Acts as an AttachmentPicker2.JsonCallback, so upload results arrive in onResult. Acts as a
 * PaginationListener, so the paginator's page requests arrive in onPageRequested.
 */
open class MessageRoomScreen : ChatPromptScreen(), AttachmentPicker2.JsonCallback,
    PaginationListener<Int> {

    /**
     * Guards the one-time view setup in onAppEvent. Subclasses can reset it through
     * setViewsInitialized so that setup runs again.
     */
    private var viewsInitialized = false
    /**
     * Taken from the "room_id" screen value only when it is an Int. While it is null, every live
     * room message is dropped, because handleMessageRoomResponse only accepts a matching id.
     */
    private var roomId: Int?             = null
    /**
     * Assigned by createLayoutListener at the end of bindScreen. onAppEvent, onPause and onStop
     * read it, so calling them before bindScreen throws UninitializedPropertyAccessException.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * The callback currently registered with PubNubManager. setupLiveMessaging replaces it and
     * onStop unregisters it.
     */
    private var liveMessaging: PubNubEventCallback? = null

    /**
     * Exists only after initPagination finds a "pagination" JSONObject in the screen data.
     * Otherwise every paginationController?. call does nothing.
     */
    private var paginationController: IntegerPaginator? = null

    /**
     * Set to true once a page request is actually sent. It is cleared by handlePaginatedMessages
     * or onApiError. While it is true, onPageRequested ignores new requests and onFieldsUpdated
     * treats any response with a "messages" array as a page.
     */
    private var paginationPending = false
    /**
     * A fixed value returned by isPaginationEnabled. Subclasses change the behaviour by overriding
     * that method, not this field.
     */
    private val paginationEnabled: Boolean = true
    /**
     * The tracked message views, in the same order as they were inserted, with at most one entry
     * per message id. The auto-response bubble is never added here.
     */
    private val chatBubbles = ArrayList<ChatMessageItem>()
    /**
     * Set by setMessageCategory and used only once: the next onMessageSubmitted sends it as
     * "message_type_cd" and then clears it.
     */
    private var messageCategory: String? = null

    /**
     * Filled from the "participants" screen data and from participants carried by info-message
     * views. It is searched by id for avatars, and by the type "Member" or "SystemUser".
     */
    private val participants = ArrayList<ChatParticipant>()

    /**
     * Set from the "configuration" screen value or from a live response. A live response without a
     * configuration sets it back to null, and buildPickerConfig then falls back to its defaults.
     */
    private var chatConfiguration: MessageRoomConfig? = null

    private var scrollDownButton: TDImageButton? = null

    /**
     * The single disclaimer bubble currently on screen, or null. It is removed before every insert
     * and re-added after an own message, so it always ends up last.
     */
    private var autoResponseField: Field2? = null

    /**
     * ARGB tint used for the send button, the back arrow and the scroll button. It is replaced
     * when the screen data has "tint_color".
     */
    private var tintColor = 0xFF005C95.toInt()
    private var autoResponseDisclaimer: String? = null
    private var isFollowUp = false

    /**
     * Makes sure the unread marker is inserted at most once for each instance of this screen.
     */
    private var unreadMarkerShown = false

    /**
     * Passed to every DecryptTask. It stays null when the screen data has no
     * "websocket_refresh_action" object.
     */
    private var websocketRefreshAction: Action? = null

    private var subtitleView: TDTextView? = null

    /**
     * Closes the picker modal first, then sends the upload's uuid as the attachment id with its
     * description as the body. With a null result both values are null.
     */
    override fun onResult(uploadResult: JSONObject?) {
        navigator.dismissModal()
        sendAttachmentMessage(
            uploadResult?.optString("uuid"),
            uploadResult?.optString("description")
        )
    }

    protected fun focusFirstViewDelayed() {
        // The 300 ms delay lets newly added views attach before accessibility focus moves to the
        // first child. When the layout is empty, nothing happens.
        contentLayout.postDelayed({
            contentLayout.children.firstOrNull()?.let { firstView ->
                firstView.requestAccessibilityFocus()
            }
        }, 300L)
    }

    /**
     * Runs after super.bindScreen, and adds its view only when the content layout is still empty.
     * Repeated calls therefore add at most one of these views, always at index 0.
     */
    private fun addPlaceholderView() {
        // Create a placeholder view
        if (contentLayout.childCount == 0) {
            val placeholderContainer = TextLabelView(activity)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                activity.resources.getDimensionPixelSize(ColorRes2.colorAltM0)
            )
            placeholderContainer.layoutParams = layoutParams
            // Add the placeholder to the layout
            contentLayout.addView(placeholderContainer, 0)  // Add at the top
        }
    }

    /**
     * Hiding moves the button down by its own height plus getScrollButtonMargin and fades it out;
     * showing brings it back to offset 0 at full alpha. For example, a height of 120 and a margin
     * of 60 give a hidden offset of 180. This runs on every scroll change, and each call starts a
     * new animation with a 100 ms delay.
     */
    private fun animateScrollButton(hide: Boolean) {
        val animationDuration =
            activity.resources.getInteger(android.R.integer.config_shortAnimTime)
        scrollDownButton?.let {
            val targetY = if (hide) {
                (it.height + getScrollButtonMargin()).toFloat()
            } else {
                0f
            }
            it.animate()
                .translationY(targetY)
                .alpha(if (!hide) 1f else 0f)
                .setDuration(animationDuration.toLong())
                .setStartDelay(100L)
        }

    }

    /**
     * Parses the "fetch_action" screen value on every call. The result is null when the value is
     * missing or is not a JSONObject.
     */
    private fun getFetchAction(): Action? = SdkUtils.getScreenDataValue(screen, "fetch_action")?.let { meta ->
        when (meta) {
            is JSONObject -> ActionParser.parseAction(meta)
            else -> null
        }
    }

    /**
     * By default builds a ChatMessage from the same field just to read its participant id. A
     * matching participant is stored under "participant" in the field data; with no match, the
     * data is left unchanged.
     */
    private fun augmentFieldWithParticipant(field: Field2, message: ChatMessage = ChatMessage(field)): Unit {
        val participant = participants.find { it.id == message.participantId }
        participant?.let {
            field.data.put("participant", it)
        }
    }

    /**
     * Adds the logged-in member id to the request params.
     */
    protected open fun addLoggedInMemberId() {
        // When there is no current user, the request gets no member id.
        val currentUser = SdkCore.currentUser
        currentUser?.let {
            requestContext.values["logged_in_member_id"] = it.memberID
        }
    }

    /**
     * When the last tracked bubble is the user's own non-system message, the auto-response
     * disclaimer is added. After that, the screen either jumps to the unread marker or, if asked,
     * scrolls to the bottom.
     */
    private fun messageShowFinalTasks(scrollToBottom: Boolean = true) {
        val lastBubble = chatBubbles.lastOrNull()
        if (lastBubble != null && isOwnNonSystemMessage(lastBubble)) {
            configureAutoResponseMessage(scrollToBottom)
        }
        scrollToUnreadMarker(scrollToBottom)
    }

    /**
     * Removes the disclaimer first so that messageShowFinalTasks can append it again below the new
     * messages.
     */
    private fun insertUniqueMessages(
        fields: List<Field2>, fromFetch: Boolean = false
    ) {
        clearAutoResponseField()
        // Live and action messages are appended to the end. Fetched history is inserted at indices
        // 0, 1, 2… so a page of older messages lands at the top in its own order.
        if (!fromFetch) {
            fields.forEach { field ->
                insertUniqueMessage(field)
            }
        } else {
            fields.forEachIndexed { index, field ->
                insertUniqueMessage(field, index)
            }
        }
        ChatDateDelimiters.dedupeDelimiters(this, contentLayout)
        // Fetched history passes false here, so loading older pages never pulls the view down to
        // the bottom.
        messageShowFinalTasks(!fromFetch)
    }

    private fun augmentFieldsWithParticipant(fields: List<Field2>) {
        fields.forEach { field ->
            augmentFieldWithParticipant(field)
        }
    }

    /**
     * Applies the parsed configuration to the input right away. A missing or unparsable value
     * leaves chatConfiguration null.
     */
    private fun loadChatConfiguration() {
        chatConfiguration = SdkUtils.getScreenDataValue(screen, "configuration")?.let { meta ->
            when (meta) {
                is JSONObject -> MessageRoomConfig.fromJsonOrNull(meta)?.also {
                    updateInputState(it)
                }
                else -> null
            }
        }
    }

    /**
     * Closes the parent's modal, pops this screen, and then asks every MessageCenterFragment left
     * on the parent stack to refresh its selection.
     */
    private fun goBackAndRefresh() {
        navigator.parentController.dismissModal()
        navigator.parentController.popScreen(true, true, null)
        resumeControllers(navigator.parentController.screenStack)
    }

    /**
     * The disclaimer must be a String, the follow-up flag a Boolean and the room id an Int; values
     * of other types are silently skipped. tint_color is cast to String and participants to
     * JSONArray, so other types for these two throw ClassCastException. Participants are appended
     * to the list, not replacing it.
     */
    private fun readScreenParameters() {
        val screen = this.screen
        // Messaging section
        SdkUtils.getScreenDataValue(screen, "auto_response_disclaimer")?.let {
            if (it is String) {
                autoResponseDisclaimer = it
            }
        }
        SdkUtils.getScreenDataValue(screen, "is_follow_up")?.let {
            if (it is Boolean) {
                isFollowUp = it
            }
        }
        SdkUtils.getScreenDataValue(screen, "tint_color")?.let {
            tintColor = ColorHelper.getNamedColor(activity, it as String)
        }
        SdkUtils.getScreenDataValue(screen, "participants")?.let {
            val participantsJSON: JSONArray = it as JSONArray
            val total = participantsJSON.length()
            for (position in 0 until total) {
                val participantJSON = participantsJSON.getJSONObject(position)
                val participant = ChatParticipant.fromJson(participantJSON)
                participants.add(participant)
            }
        }
        SdkUtils.getScreenDataValue(screen, "room_id")?.let {
            if (it is Int) {
                roomId = it
            }
        }

    }


    /**
     * A bubble counts as the user's own when its participant id matches the first participant of
     * type "Member", or when its field carries the right-alignment option.
     */
    private fun isOwnMessage(bubble: ChatMessageItem): Boolean {
        val memberParticipant = participants.find { it.type == "Member" }
        return bubble.chatMessage.participantId == memberParticipant?.id ||
                bubble.viewField.params.contains("TDFieldOptionRight")
    }

    /**
     * When the value is not a JSONObject, the previously loaded action is kept.
     */
    private fun loadWebsocketRefreshAction() {
        val meta = SdkUtils.getScreenDataValue(screen, "websocket_refresh_action")
        if (meta is JSONObject) {
            websocketRefreshAction = ActionParser.parseAction(meta)
        }
    }

    /**
     * Only an unsupported file type shows an alert; every other picker error is ignored.
     */
    private fun handleUploadError(errorType: AttachmentPicker2.ErrorListener.ErrorType) {
        when (errorType) {
            AttachmentPicker2.ErrorListener.ErrorType.UNSUPPORTED_FILE_TYPE -> activity?.showAlert(
                "Unsupported file type".localize()
            )

            else -> {}
        }
    }

    /**
     * addAutoResponseField does nothing while a disclaimer already exists, so this method can be
     * called several times in a row.
     */
    protected open fun configureAutoResponseMessage(scrollToBottom: Boolean = true) {
        addAutoResponseField()
        if (scrollToBottom) {
            scheduleScrollToBottom()
        }
    }

    /**
     * The order matters here. Delimiters are removed and participants attached to the raw fields
     * before super.bindScreen builds their views. The placeholder and the delimiter dedupe run
     * only after those views exist. The layout listener is created last, so it is ready before
     * onAppEvent registers it.
     */
    override fun bindScreen(screen: Screen) {
        if (screen.barColor.isNullOrEmpty()) {
            screen.barColor = "black"
        }
        ChatDateDelimiters.removeDelimiters(screen)
        readScreenParameters()
        val fields = screen.fields
        augmentFieldsWithParticipant(fields)
        // Continue loading screen data
        super.bindScreen(screen)
        addPlaceholderView()
        configureNavigationBar()
        setupLiveMessaging()
        loadChatConfiguration()
        ChatDateDelimiters.dedupeDelimiters(this, contentLayout)
        // Set static values on the view
        bubbleColor = "0x005c95"
        bubbleStyle = "messageRoomBubble"

        (SdkUtils.getScreenDataValue(screen, "is_input_hidden") as? Boolean)?.let {
            chatPrompt.visibility = if (it) {
                View.GONE
            } else {
                View.VISIBLE
            }
        } ?: run {
            chatPrompt.visibility = if (chatPrompt.visibility == View.GONE) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        chatPrompt.setEditTextBackgroundColor(Color.TRANSPARENT)
        // The picker options are built by a lambda, so each opening of the picker uses the
        // chatConfiguration current at that moment.
        chatPrompt.addAttachmentButton(
            { result -> openPhotoModal(result) },
            { error -> handleUploadError(error) },
            DrawableIds.attachIcon,
            { buildPickerConfig() }
        )
        with(scrollView) {
            overScrollMode = View.OVER_SCROLL_NEVER
            // Hides the scroll button within 150 px of the bottom. For example, with content
            // bottom 2000 and view height 800, scrollY 1100 leaves 100 px and hides it, while
            // scrollY 900 leaves 300 px and shows it.
            viewTreeObserver.addOnScrollChangedListener {
                val scrollY = scrollView.scrollY
                val contentHeight = scrollView.getChildAt(0).bottom
                val scrollViewHeight = scrollView.height

                // Scroll is almost at the bottom, so hide the scroll button.
                val hide = contentHeight - scrollViewHeight - scrollY <= 150

                animateScrollButton(hide)
            }
        }

        // tintColor has already been read by readScreenParameters, so the send button uses the
        // screen's tint.
        val sendMessageButton = ChatSendButton(activity, tintColor)
        chatPrompt.setCustomSubmitButton(sendMessageButton)
        createLayoutListener()
    }

    /**
     * Sets up bubble views that super.bindScreen already put in the container, in child order. The
     * auto-response call below and the one inside messageShowFinalTasks add only one disclaimer,
     * because the second call finds autoResponseField already set.
     */
    protected fun renderExistingBubbles() {
        // Set up the bubble views already in the container.
        if (contentLayout.childCount - 1 >= 0) {
            for (i in 0..contentLayout.childCount - 1) {
                contentLayout.getChildAt(i)?.let {
                    if (it is ChatMessageItem) {
                        configureBubble(it)
                        configureMessagingBubble(it)
                    }
                }
            }

        }
        // Scroll down
        if (chatBubbles.isNotEmpty()) {
            val last = chatBubbles.last()
            if (isOwnNonSystemMessage(last)) {
                configureAutoResponseMessage()
            }
        }
        messageShowFinalTasks()
        // Posted so that the bottom is computed after the bubbles added above have been laid out.
        activity.handler.post {
            scheduleScrollToBottom()
        }
    }

    /**
     * Only message ids not yet tracked are configured and recorded, so a view passed here twice is
     * rendered once. The render is posted, so it runs on a later pass of the main loop. An index
     * of -1 appends; any other index inserts at that position in chatBubbles.
     */
    private fun configureMessagingBubble(bubble: ChatMessageItem, index: Int = -1) {
        val existingBubble = chatBubbles.find { it.chatMessage.messageId == bubble.chatMessage.messageId }
        if (existingBubble == null) {
            activity.handler.post {
                if (bubble is ChatBubbleView) {
                    bubble.render()
                }
            }
            if (bubble is ChatActionsView) {
                bubble.setActionClick { it?.let { action -> onBubbleActionClicked(action, bubble) } }
            }
            if (index != -1) {
                chatBubbles.add(index, bubble)
            } else {
                chatBubbles.add(bubble)
            }
        }
    }

    /**
     * Looks for the first bubble flagged isFirstUnread and inserts the marker above it, or above
     * the date label directly before it, so the label stays next to its message. For example, with
     * the unread message at child 5 and a label at child 4, the marker goes to 4. The posted
     * scroll brings the marker's top into view with a quarter of its height as headroom: top 1200
     * and height 80 give 1180.
     */
    private fun scrollToUnreadMarker(scroll: Boolean) {
        val firstUnreadItem = chatBubbles.find { it.chatMessage.data.isFirstUnread }

        if (firstUnreadItem != null && firstUnreadItem is View && unreadMarkerShown.not()) {
            var indexOfItem = contentLayout.indexOfChild(firstUnreadItem)
            val previousView = contentLayout.getChildAt(indexOfItem-1)
            if (previousView is CenteredLabelTextView) {
                indexOfItem--
            }
            addFieldView(contentLayout, indexOfItem, UnreadMessageView.FACTORY.create())
            unreadMarkerShown = true
            activity.handler.post {
                val unreadMessageView = contentLayout.getChildAt(indexOfItem)
                scrollView.smoothScrollTo(0, unreadMessageView.top - (unreadMessageView.height.div(4)))
            }
        } else {
            // The scroll to the bottom only happens when no marker was inserted on this call.
            if (scroll) {
                scheduleScrollToBottom()
            }
        }
    }

    /**
     * Adds the message item container to the layout.
     */
    protected open fun renderMessage(message: Field2, position: Int) {
        // position is used both as the child index in contentLayout and as the index in
        // chatBubbles, so the two stay in step.
        addFieldView(contentLayout, position, message)
        // Settings for message item fields
        val view = message.view
        if (view is ChatMessageItem) {
            configureBubble(view)
            configureMessagingBubble(view, position)
        }
        // If the message carries participant information, remember the participant
        val chatMessageView = message.view
        // Participants introduced by info messages become known here. This lets later bubbles from
        // them find their avatar.
        if (chatMessageView is ChatInfoMessageView) {
            chatMessageView.participant?.let { participant ->
                if (!participants.any { it.id == participant.id }) {
                    participants.add(participant)
                }
            }
        }
        // Incoming bubbles, meaning those not right-aligned, are announced so that screen-reader
        // users notice replies.
        if (message.type == "messageRoomBubble" && !message.params.contains("TDFieldOptionRight")) {
            contentLayout.announceForAccessibility("Response message".localize())
        }
        focusFirstViewDelayed()
    }

    /**
     * The user's own bubbles copy their colors into the screen-wide bubble settings. Other bubbles
     * get the matching participant's avatar, or null when no participant matches.
     */
    protected open fun configureBubble(bubble: ChatMessageItem) {
        if (isOwnMessage(bubble)) {
            applyBubbleColors(bubble)
        } else {
            bubble.setAvatarImage(findParticipantFor(bubble))
        }
    }

    private fun findParticipantFor(bubble: ChatMessageItem): ChatParticipant? {
        return participants.find { it.id == bubble.chatMessage.participantId }
    }


    /**
     * Restores the navigation bar and removes the subtitle.
     */
    private fun resetNavigationProgress() {
        navigator.restoreBackButton()
        navigator.showTitleAnimated(false)
        navigator.setNavBarVisibility(View.VISIBLE)
        navigator.getNavBackground().run { layoutParams.height = activity.dimenPx(ColorRes2.navBackgroundHeight); requestLayout() }
        subtitleView?.text = ""
        navigator.navBar.removeView(subtitleView)
        subtitleView = null
    }

    /**
     * Creates a new paginator on every call and passes the raw "pagination" JSON to restartWith.
     */
    private fun initPagination() {
        val data = SdkUtils.getScreenDataValue(screen, "pagination")
        if (data is JSONObject) {
            // Pagination view
            paginationController = IntegerPaginator(
                scrollView,
                this,
                contentLayout,
                activity
            ).apply {
                val paginationData = data
                this.restartWith(paginationData)
            }
        }
    }


    /**
     * This indicates if the message is an own message that is not a system message
     */
    private fun isOwnNonSystemMessage(bubble: ChatMessageItem): Boolean {
        return isOwnMessage(bubble) &&
                !bubble.viewField.params.contains("TDFieldOptionMessagingSystem")
    }



    /**
     * Shows the title and the subtitle on the navigation bar.
     */
    protected fun setProgressTitle(
        title: String,
        subtitle: String
    ) {
        // Set subtitle on nav bar
        addSubtitle(navigator.navBar)
        navigator.titleText.text = title
        subtitleView?.text = subtitle
    }

    /**
     * Runs after super, so the values set here win over earlier ones. Because
     * "create_message_params" is merged after "body", a "body" key in those params replaces the
     * typed text.
     */
    override fun onMessageSubmitted(message: String?) {
        super.onMessageSubmitted(message)
        requestContext.values["body"] = message
        SdkUtils.getScreenDataValue(screen, "create_message_params")?.let {
            if (it is JSONObject) {
                requestContext.values.putAll(JsonUtils.toMap(it))
            }
        }
        if (messageCategory != null) {
            requestContext.values["message_type_cd"] = messageCategory
            messageCategory = null
        }
    }

    /**
     * Null or blank input is dropped before any announcement or request.
     */
    override fun submitMessage(message: String?) {
        if (message.isNullOrBlank()) {
            return
        }
        chatPrompt.announceForAccessibility("Sending message".localize())
        super.submitMessage(message)
    }

    /** The message (body, create_message_params, attachment) put in requestContext goes with the request. */
    override fun buildFormData(): FlowData = super.buildFormData().also { it.values.putAll(requestContext.values) }

    /**
     * Replaces all pending values, such as attachment_id or encrypt_message, so they cannot leak
     * into the next request.
     */
    protected fun resetUrlRequest() {

        requestContext = FlowData()
    }

    /**
     * Runs the fetch action again, this time carrying the response's requested dates and message
     * id.
     */
    fun handleFetchResponse(responseJSON: JSONObject) {
        val fetchActionWithPagination = buildFetchActionWithPagination(responseJSON)
        fetchActionWithPagination?.let { onFieldAction(it, null) }
    }


    protected fun getAutoResponseUploader(): PubNubEventCallback? {
        return liveMessaging
    }

    /**
     * Returns the live list itself, so callers see later inserts and clears.
     */
    protected fun getChatBubbles(): List<ChatMessageItem> {
        return chatBubbles
    }

    /**
     * Combines a fixed dimension with the footer's current height, so the button sits above the
     * footer. The value is read at each call.
     */
    private fun getScrollButtonMargin(): Int {
        return activity.dimenPx(ColorRes2.colorAltK0) + secondaryContainer.height
    }
    /**
     * Enables the row that has a message id.
     */
    private fun enableMessageById(messageId: Int) {
        val bubble = chatBubbles.find { it.chatMessage.messageId == messageId }
                as? ChatActionsView
        bubble?.enableAllActions()
    }

    /**
     * Goes through disableBubbleActions so that subclasses can change how a bubble is disabled.
     */
    private fun disableMessageById(messageId: Int) {
        val bubble = chatBubbles.find { it.chatMessage.messageId == messageId }
                as? ChatActionsView
        bubble?.let { disableBubbleActions(it) }
    }

    /**
     * Disables every action bubble that carries param, except the one whose id is lastActiveId.
     * With a null id, all of them are disabled. For example, with link bubbles 3, 7 and 9 and
     * lastActiveId 9, bubbles 3 and 7 are disabled.
     */
    private fun disableLastActiveLinks(param: String, lastActiveId: Int?) {
        val filteredBubbles: List<ChatActionsView?> = chatBubbles.map { bubble: ChatMessageItem ->
            bubble as? ChatActionsView
        }.filter { bubble: ChatActionsView? ->
            bubble?.let {
                it.viewField.params.contains(param) && lastActiveId?.let { id: Int ->
                    it.chatMessage.messageId != id
                } ?: true
            } ?: false
        }
        for (filteredBubble in filteredBubbles) {

            filteredBubble?.disableAllActions()
        }
    }

    protected open fun disableBubbleActions(bubble: ChatActionsView) {
        bubble.disableAllActions()
    }

    /**
     * Inserts a new field with bubble.
     */
    protected fun insertUniqueMessage(message: Field2, position: Int = -1) {
        val chatMessage = ChatMessage(message)
        // Update the bubble if the message is already in the view
        chatBubbles.find { it.chatMessage.messageId == chatMessage.messageId }?.let { bubble ->
            if ((message.params.contains("TDFieldOptionMessagingLastActiveLink"))) {
                disableLastActiveLinks(
                    "TDFieldOptionMessagingLastActiveLink",
                    bubble.chatMessage?.messageId
                )
            }
            updateBubbleWith(bubble, chatMessage)
            return
        } ?: run {
            if ((message.params.contains("TDFieldOptionMessagingLastActiveLink"))) {
                disableLastActiveLinks("TDFieldOptionMessagingLastActiveLink", null)
            }
            augmentFieldWithParticipant(message, chatMessage)
            renderMessage(message, position)
        }
    }

    /**
     * Only action bubbles take the update; other bubble types stay as they were when a duplicate
     * arrives.
     */
    private fun updateBubbleWith(bubble: ChatMessageItem, chatMessage: ChatMessage) {
        if (bubble is ChatActionsView) {
            bubble.onMessageUpdated(chatMessage)
        }
    }

    /**
     * Shows the prompt and hides the view registered under "ask_question", if it exists. The
     * category is sent with the next submitted message.
     */
    fun setMessageCategory(categoryName: String) {
        this.messageCategory = categoryName
        chatPrompt.visibility = View.VISIBLE
        val askQuestion = views.entries.find { it.key == "ask_question" }?.value
        askQuestion?.visibility = View.GONE

    }

    /**
     * Updates the footer items
     */
    private fun updateFooterItems(fields: List<Field2>) {
        // The iterator's remove takes each child out of the container, so every view except the
        // chat input is cleared.
        val iterator = secondaryContainer.iterator()
        while (iterator.hasNext()) {
            val view = iterator.next()
            if (view !is ChatInputView) {
                iterator.remove()
            }
        }
        // Fields whose params are null are kept; only fields carrying the ignore option are
        // skipped.
        fields.filter { field ->
            field.params?.contains("TDFieldOptionIgnore") != true
        }.forEach {
            addFieldView(secondaryContainer, null, it)
        }
    }

    /**
     * Allows only one request at a time. The page number goes into "record_id". If there is no
     * "fetch_pagination_action" object, nothing is sent and paginationPending stays false.
     */
    override fun onPageRequested(currentPage: Int?) {
        if (paginationPending) {
            return
        }
        SdkUtils.getScreenDataValue(screen, "fetch_pagination_action")?.let {
            if (it is JSONObject) {
                val action = ActionParser.parseAction(it)
                action.data.put("record_id", currentPage)
                onFieldAction(action, null)
                paginationPending = true
            }
        }
    }

    protected open fun isPaginationEnabled(): Boolean {
        return paginationEnabled
    }

    /**
     * Unregisters the previous callback before registering the new one, so binding again does not
     * deliver each message twice.
     */
    private fun setupLiveMessaging() {
        liveMessaging?.let { PubNubManager.removeListener(it) }
        liveMessaging = PubNubEventCallback(LiveMessagingListener())
        PubNubManager.addListener(liveMessaging!!)
        loadWebsocketRefreshAction()
    }

    private fun requestFetchAction() {
        val fetchAction = getFetchAction()
        fetchAction?.let { onFieldAction(it, null) }
    }

    /**
     * Builds a new fetch action carrying the response's "requested_dates" (null when absent) and
     * "message_id" (0 when absent, the optInt default).
     */
    private fun buildFetchActionWithPagination(responseJSON: JSONObject): Action? {
        val fetchActionWithPagination = getFetchAction()

        val recordIds = responseJSON.optJSONArray("requested_dates")
        val messageId = responseJSON.optInt("message_id")
        fetchActionWithPagination?.let {
            it.data.put("requested_dates", recordIds)
            it.data.put("message_id", messageId)
        }
        return fetchActionWithPagination
    }

    private fun openPhotoModal(photo: Photo?) {
        // Returns silently when no "MessageRoomPhotoModal" screen is defined. The modal receives
        // the picked photo and this screen as its action data.
        val photoScreenData = SdkCore.sdkHelper.findByName("MessageRoomPhotoModal") ?: return
        photoScreenData.data["photo_data"] = photo
        photoScreenData.data["photo_modal_action_data"] = this@MessageRoomScreen

        val photoScreen = PhotoUploadScreen()
        photoScreen.screen = photoScreenData
        photoScreen.photoUuid = photo?.uuid
        photoScreen.parentScreen = this@MessageRoomScreen
        val nav = activity.navigator

        // NOTE: We use the modal screen's navigator if it exists.
        if (nav.modalScreen?.navigator != null) {
            nav.modalScreen?.navigator?.showModal(photoScreen, null)
        } else {
            nav.showModal(photoScreen, null)
        }
    }

    protected open fun onBubbleActionClicked(
        action: Action,
        messagingBubbleText: ChatActionsView
    ) {
        onFieldAction(action, null)
    }

    fun isInputBlocked(): Boolean {
        return !chatPrompt.isEnabled
    }

    /**
     * Enabled state and visibility are separate: input can be visible but disabled when writing is
     * not allowed.
     */
    private fun updateInputState(config: MessageRoomConfig) {
        chatPrompt.setEnabled(config.isWritingAllowed)
        chatPrompt.visibility = if (config.isInputHidden) View.GONE else View.VISIBLE
    }

    /**
     * The pagination sends in the same dateList the object rendered,
     * therefore, we must preserve the previous height scroll so the view won't jump
     * to the top once the object is added to the layout and scroll down on the list view
     */
    private fun handlePaginatedMessages(responseJSON: JSONObject) {
        paginationController?.onLoadSuccess()
        val messages = responseJSON.getJSONArray("messages")
        val fields = mutableListOf<Field2>()
        for (i in 0 until messages.length()) {
            val field = ActionParser.parseField(
                messages.getJSONObject(i), null, false, screen, null
            )
            fields.add(field)
        }
        val paginationOffset = contentLayout.height - scrollView.scrollY
        insertUniqueMessages(fields, true)
        paginationController?.run {
            val paginationObject = responseJSON.optJSONObject("pagination")
            // A missing pagination object or a missing or -1 "record_id" sets the previous page to
            // null.
            var prevPage: Int? = null
            if (paginationObject != null) {
                val recordId = paginationObject.optInt("record_id", -1)
                if (recordId != -1) {
                    prevPage = recordId
                }
            }
            setPrevPage(prevPage)
        }
        // Once all the objects were rendered, set scroll position.
        contentLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener removes itself first, so the scroll is restored once and later
                // layouts do not move the view.
                v.removeOnLayoutChangeListener(this)
                scrollView.scrollTo(0, v.height - paginationOffset)
            }
        })
        // Cleared only after this page has been inserted, so onPageRequested cannot start an
        // overlapping request during insertion.
        paginationPending = false
    }

    /**
     * Only the tracking lists are cleared; views already in contentLayout stay where they are.
     */
    protected fun clearMessages() {
        chatBubbles.clear()
        participants.clear()
    }

    /**
     * Missing ids default to -1, which changes nothing. The fetch action then runs again so the
     * screen reloads.
     */
    fun handleMessageToggles(responseJSON: JSONObject) {
        enableMessageById(responseJSON.optInt("enable_message_id", -1))
        disableMessageById(responseJSON.optInt("disable_message_id", -1))
        getFetchAction()?.let { onFieldAction(it, null) }
    }

    protected fun getRoomId(): Int? {
        return roomId
    }

    /**
     * Only MessageCenterFragment screens react; every other screen on the stack is skipped.
     */
    private fun resumeControllers(controllers: Stack<BaseScreen>) {
        controllers.forEach { screen ->
            if (screen is MessageCenterFragment) {
                screen.refreshSelection()
            }
        }
    }

    /**
     * The title and subtitle are refreshed on every event, while the bubble and scroll setup runs
     * once. The layout listener is removed before it is added so that repeated events register it
     * only once. bindScreen must have run first, because it creates that listener.
     */
    override fun onAppEvent(activityType: AppEvent, map: HashMap<EventSource, Any?>?) {
        super.onAppEvent(activityType, map)
        navigator.showTitleAnimated(true)
        addSubtitle(navigator.navBar)
        if (!viewsInitialized) {
            navigator.showTitleAnimated(true)
            navigator.getBackButton().setColorFilter(tintColor)
            renderExistingBubbles()
            addScrollDownButton()
            if (isPaginationEnabled()) {
                initPagination()
            }
            viewsInitialized = true
        }
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        focusFirstViewDelayed()
        val activity = map?.get(EventSource.FROM_CONTROLLER)
        if (activity is SdkUtils) {
            requestFetchAction()
        }
    }

    /**
     * Removes the disclaimer field by name and forgets it, so the next addAutoResponseField builds
     * a new one.
     */
    private fun clearAutoResponseField() {
        val currentAutoResponseField = autoResponseField
        if (currentAutoResponseField != null) {
            removeField(currentAutoResponseField.name)
            autoResponseField = null
        }
    }

    /**
     * Text and title both come from the disclaimer, which may be null. The type is the current
     * bubbleStyle, so it follows the last own bubble's style after applyBubbleColors. The
     * participant is the system user, or the fixed fallback when there is none.
     */
    private fun createAutoResponseField(): Field2 {
        val autoResponseField = Field2()
        autoResponseField.name = "autoResponseField"
        autoResponseField.text = autoResponseDisclaimer
        autoResponseField.title = autoResponseDisclaimer

        autoResponseField.type = bubbleStyle
        autoResponseField.params.add("TDFieldOptionMessagingAutoResponse")

        // Find the system user if one exists, otherwise use a placeholder
        val participant = findSystemUser()
        val autoParticipant = participant ?: ChatParticipant.AUTO_RESPONSE_PARTICIPANT
        autoResponseField.data["participant"] = autoParticipant
        return autoResponseField
    }

    /**
     * Finds the system user in the list of participants. This can return null.
     */
    private fun findSystemUser(): ChatParticipant? {
        return participants.find { it.type == "SystemUser" }
    }

    /**
     * Builds the auto response field and adds it to the screen items container.
     */
    private fun addAutoResponseField() {
        if (autoResponseField == null) {
            val createdPlaceholderField = createAutoResponseField()

            addFieldView(contentLayout, -1, createdPlaceholderField)
            autoResponseField = createdPlaceholderField

            val placeholderBubble = autoResponseField?.view

            if (placeholderBubble is ChatMessageItem) {
                val autoParticipant = findAutoResponseParticipant(placeholderBubble)
                placeholderBubble.setAvatarImage(autoParticipant)
            }
            // not one of the tracked bubbles, which configureMessagingBubble renders
            if (placeholderBubble is ChatBubbleView) {
                activity.handler.post { placeholderBubble.render() }
            }
        }
    }

    /**
     * Returns the system user for an auto response bubble, otherwise null.
     */
    private fun findAutoResponseParticipant(placeholderBubble: ChatMessageItem): ChatParticipant? {
        // If the message is an auto response message, then we use the system user.
        val autoParticipant = if (placeholderBubble.viewField.params.contains("TDFieldOptionMessagingAutoResponse")) {
            participants.find { it.type == "SystemUser" }
        } else {
            null
        }
        return autoParticipant
    }

    /**
     * Copies the user's own bubble style into the screen-wide settings and the prompt, so the last
     * own bubble configured decides the colors used afterwards.
     */
    private fun applyBubbleColors(bubble: ChatMessageItem) {
        bubbleColor = bubble.viewField.color
        bubbleStyle = bubble.viewField.type
        applyMessage(bubble.viewField.textColor)
        onPromptChanged(bubble.chatMessage.data.timestampTextColor)
    }

    protected fun setViewsInitialized(field: Boolean) {
        viewsInitialized = field
    }

    protected fun setRoomId(roomId: Int?) {
        this.roomId = roomId
    }

    /**
     * The button is created once. It starts pushed down by twice its margin, and stays out of view
     * until the scroll listener shows it.
     */
    private fun addScrollDownButton() {
        if (scrollDownButton != null) {
            return
        }
        scrollDownButton = TDImageButton(activity).apply {
            setImageResource(DrawableIds.scrollDown)
            setOnClickListener { scheduleScrollToBottom() }

            // Add the button to the view
            this@MessageRoomScreen.rootView.let {
                if (it is ViewGroup) {
                    it.addView(this)
                }
            }
            // Params
            // the screen's root is a FrameLayout: the button sits at its bottom right
            val p = android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                activity.dimenPx(ColorRes2.colorAltD1), Gravity.BOTTOM or Gravity.END
            )
            p.run {
                bottomMargin = getScrollButtonMargin()
                marginEnd = activity.dimenPx(ColorRes2.colorAltK0)
            }
            layoutParams = p
            // Starts twice the margin below its resting place. The first scroll change then
            // animates it to its shown or hidden offset.
            translationY = getScrollButtonMargin().times(2).toFloat()
            background = ContextCompat.getDrawable(
                activity, DrawableIds.scrollDownBackground
            )
            backgroundTintList = ColorStateList.valueOf(tintColor)
            contentDescription = "Scroll down".localize()
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * Builds the subtitle at most once. The nav bar switches to wrap-content so the extra line
     * fits, and the subtitle goes below the title bar, centered. The "subtitle" value is cast to
     * String?, so any other type throws.
     */
    private fun addSubtitle(navBar: RelativeLayout) {

        if (subtitleView != null) {
            return
        }
        // Let the nav bar wrap its content.
        navBar.run {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        TDTextView(activity, null).apply {
            text = SdkUtils.getScreenDataValue(screen, "subtitle") as String?
            setTextColor(ContextCompat.getColor(activity, ColorRes.textPrimary))
            val p: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            p.addRule(RelativeLayout.BELOW, ViewIds.titleBar)
            p.bottomMargin = activity.resources.getDimensionPixelSize(ColorRes2.colorAltJ0)
            p.addRule(RelativeLayout.CENTER_HORIZONTAL)
            this.layoutParams = p
            navBar.run {
                val view = this@apply
                this.addView(view)
            }
            subtitleView = this@apply
        }
    }

    /**
     * For each live message, it starts a new request holding only the encrypted payload and the
     * member id. DecryptTask runs it with the websocket refresh action, and the result comes back
     * to ResponseCallback.
     */
    private inner class LiveMessagingListener : app.messaging.LiveMessagingListener {

        override fun onMessageReceived(message: EncryptedMessage) {
            resetUrlRequest()
            requestContext.values["encrypt_message"] = message.payload
            addLoggedInMemberId()
            DecryptTask(
                activity, websocketRefreshAction, this@MessageRoomScreen.requestContext,
                ResponseCallback()
            ).run()
        }

        /**
         * Clears the request so the failed message leaves nothing behind; the error is only
         * logged.
         */
        override fun onError() {
            resetUrlRequest()
            TdLog.logError(this, "LiveMessagingListener MSG room onError()")
        }

    }

    /**
     * Clears the request first, then passes a JSON response to the room, configuration and footer
     * handlers in that order. Any other response type is ignored.
     */
    private inner class ResponseCallback : DecryptListener {
        override fun onSuccess(response: Any) {
            resetUrlRequest()
            if (response is JSONObject) {
                handleMessageRoomResponse(response)
                handleConfigurationResponse(response)
                handleFooterResponse(response)
            }
        }

        /**
         * The footer changes only when both "data" and "footer_fields" are present and parse into
         * fields.
         */
        private fun handleFooterResponse(response: JSONObject) {
            response.optJSONObject("data")?.let { data ->
                data.optJSONArray("footer_fields")?.let { footerFieldsJSONArray ->
                    footerFieldsJSONArray.toFields(true, screen)?.let { footerFields ->
                        updateFooterItems(footerFields)
                    }
                }
            }
        }

        /**
         * A missing id, a null roomId or a different room drops the response. For a matching room
         * "messages" is required and getJSONArray throws if it is absent. Each message is inserted
         * on its own, so the disclaimer and scroll steps run once per message.
         */
        private fun handleMessageRoomResponse(response: JSONObject) {
            val roomId = response.optInt("message_room_id", -1)
            if (roomId == -1) {
                return
            }
            getRoomId()?.let {
                if (roomId == it) {
                    val messages = response.getJSONArray("messages")
                    for (i in 0..<messages.length()) {
                        val field = ActionParser.parseField(
                            messages.getJSONObject(i), null, false, screen, null
                        )
                        insertUniqueMessages(listOf(field), false)
                    }
                }
            }
        }

        /**
         * This runs on every live response. A response without a configuration resets
         * chatConfiguration to null but leaves the input state unchanged.
         */
        private fun handleConfigurationResponse(response: JSONObject) {
            val data = response.optJSONObject("data")
            val configuration = data?.optJSONObject("configuration")?.let {
                MessageRoomConfig.fromJsonOrNull(it)
            }
            configuration?.let {
                updateInputState(it)
            }
            chatConfiguration = configuration
        }

        override fun onError(error: ApiError) {
            resetUrlRequest()
            onApiError(error)
        }

    }

    /**
     * A pending page request takes any response with "messages". Otherwise only a single
     * "messageRoomBubble" object is inserted, parsed without a screen, and then its disable and
     * enable ids are applied. When both ids name the same message, enabling runs last and wins.
     */
    override fun onFieldsUpdated(response: FieldsUpdateEvent?) {
        super.onFieldsUpdated(response)
        response?.json?.let { json ->
            TdLog.logVerbose(this, "Action success ")
            resetUrlRequest()
            if (paginationPending && json.optJSONArray("messages") != null) {
                handlePaginatedMessages(json)
                return
            }
            if (json.optString("type") == "messageRoomBubble") {
                val field = ActionParser.parseField(
                    json, null, false, null, null
                )
                insertUniqueMessages(listOf(field))
                field.getFieldData()?.let { data ->
                    val disableMessageId = data.optInt("disable_message_id", -1)
                    disableMessageById(disableMessageId)
                    val enableMessageId = data.optInt("enable_message_id", -1)
                    enableMessageById(enableMessageId)
                }
            }
        }
    }

    /**
     * Dismissing the spinner and clearing the pending flag let the paginator ask for the page
     * again.
     */
    override fun onApiError (error: ApiError?){
        super.onApiError(error)
        if (paginationPending) {
            paginationController?.dismissSpinner()
            paginationPending = false
        }
    }

    fun isSwipeEnabled(): Boolean = true

    /**
     * Detaches the paginator's scroll listener so that hidden screens don't request pages.
     */
    override fun onHide() {
        resetNavigationProgress()
        paginationController?.detachScrollListener()
        super.onHide()
    }

    override fun onPause() {
        super.onPause()
        rootView.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * Restores the title and nav bar, drops the layout and scroll listeners, and unregisters the
     * live callback. After this no live message reaches the screen until setupLiveMessaging runs
     * again.
     */
    override fun onStop() {
        navigator.titleText?.visibility = View.VISIBLE
        resetNavigationProgress()
        removeSubtitle()
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        paginationController?.detachScrollListener()
        liveMessaging?.let { PubNubManager.removeListener(it) }
        super.onStop()
    }

    override fun onBack() {
        if (isFollowUp) {
            goBackAndRefresh()
        } else {
            super.onBack()
        }
    }

    /**
     * Removes the view but keeps the subtitleView reference, so addSubtitle won't build a new one
     * until resetNavigationProgress clears it.
     */
    protected fun removeSubtitle() {
        navigator.navBar.removeView(subtitleView)
    }

    private fun configureNavigationBar() {
        // The nav bar parameters are saved before being changed, so resetNavigationProgress can
        // restore them.
        navigator.saveNavBarParams()
        //Title
        navigator.titleText?.visibility = View.GONE
        // Nav bar
        with(contentLayout) {
            // Bottom gravity keeps a short conversation at the bottom of the screen, next to the
            // input.
            gravity = Gravity.BOTTOM
            setPadding(
                0,
                activity.resources.getDimensionPixelSize(ColorRes2.colorE0),
                0, 0
            )
            setBackgroundColor(Color.WHITE)
        }
        // footer
        secondaryContainer.setPadding(
            0, 0, 0, 0
        )
        // Collapses the nav background. resetNavigationProgress restores its height.
        navigator.getNavBackground().layoutParams.height = 0
        // Title
        navigator.setTitle(screen.title, "black")
        // Back button
        if (isFollowUp) {
            // Follow-up rooms use goBackAndRefresh for the back button as well as for onBack.
            navigator.getBackButton().setOnClickListener {
                goBackAndRefresh()
            }
        }
        navigator.getBackButton().run {
            setImageResource(DrawableIds.backArrow)
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                context.resources.getDimensionPixelSize(ColorRes2.colorC0)
        }
    }

    private fun buildPickerConfig(): AttachmentPicker2.PickOptions {
        TdLog.logVerbose(this, "Create configuration ")
        // Without a configuration, camera and photo library are both allowed and no file-type list
        // is passed.
        return chatConfiguration?.let {
            AttachmentPicker2.PickOptions(
                it.isCameraAllowed,
                it.isPhotoLibraryAllowed,
                true,
                it.allowedFileTypes
            )
        } ?: AttachmentPicker2.PickOptions(
            true, true, true, null
        )
    }

    private fun sendAttachmentMessage(uploadResult: String?, description: String?) {
        // The attachment id goes into requestContext before the message is submitted, so
        // buildFormData sends it together with the description as the body.
        with(requestContext.values) {
            put("attachment_id", uploadResult)
        }
        onMessageSubmitted(description)
        continueToNext()
        clearInput()
    }

    // Scrolls to the bottom whenever the keyboard opens or closes.
    private fun createLayoutListener() {
        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // Takes the keyboard state when the listener is created. Each layout pass scrolls only
            // when that state has changed since the last pass.
            private var keyboardOpen: Boolean = activity.isKeyboardOpen()
            override fun onGlobalLayout() {
                val isCurrentlyOpen = activity.isKeyboardOpen()
                if (isCurrentlyOpen != keyboardOpen) {
                    scheduleScrollToBottom()
                    keyboardOpen = isCurrentlyOpen
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun checkFromMessageRoom(responseJSON: JSONObject?): Boolean {
            // A null response, a missing key or any value other than 1 returns false, since optInt
            // falls back to 0.
            return responseJSON?.optInt("from_message_room") == 1
        }
    }
}
