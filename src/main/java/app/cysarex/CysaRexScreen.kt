/*
 * Drives a health-assistant chat room built on MessageRoomScreen, with possible hand-over to a
 * live agent tracked by a LiveAgentHandler. bindScreen creates the handler, reads the room id and
 * styles the navigator. After that, every rendered message feeds status, session-closed and title
 * updates. onFieldsUpdated routes each server update in a fixed order: a held fulfillment action
 * runs first, then option replies go back as flagged text, then system service messages are
 * inserted. pendingAction is shared between bubble clicks, field updates and API errors. Closing
 * or going back during an active live-agent session waits for the close dialog's accept button.
 */
package app.cysarex

import accessibility.ViewAccessibilityDelegate
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import app.api.ApiError
import app.api.FieldsUpdateEvent
import app.events.AppEvent
import app.events.EventSource
import app.screens.MessageRoomScreen
import app.pubnub.PubNubManager
import app.res.ColorRes2
import app.res.DrawableIds
import app.ui.ColorHelper
import app.ui.getFieldData
import app.ui2.localize
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ActionParser
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.OnActionListener
import com.gardafen.members.sdk.views.chat.ChatActionsView
import com.gardafen.members.sdk.views.chat.ChatMessageItem
import org.json.JSONObject

class CysaRexScreen : MessageRoomScreen() {

	private var isFulfilling = false
	/**
	 * Fulfillment action held while its recommendation is logged; the next fields update or API
	 * error takes it, clears it and runs it once.
	 */
	private var pendingAction: Action? = null

	/**
	 * Assigned in bindScreen; any method reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var liveAgentHandler: LiveAgentHandler

	private fun closeSession() {
		// Detaches the auto-response uploader from PubNubManager so it stops receiving live
		// messages; does nothing when there is none.
		getAutoResponseUploader()?.let(PubNubManager.instance::removeListener)
	}

	private fun showChatCompleted() {
		val title = "Chat completed".localize()

		chatPrompt.apply {
			disableInput()
			setHint(title)

			setDisabledDescription(title, messagingSendButton)
			attachmentButton?.let { setDisabledDescription(title, it) }
		}
	}

	private fun setDisabledDescription(description: String?, view: View) {
		// Screen readers then announce the content description, "Disabled", then the reason, such
		// as "Send Disabled. Chat completed".
		ViewCompat.setAccessibilityDelegate(view, object : ViewAccessibilityDelegate<View>(view) {
			override val nameDescription: String
				get() = "${view.contentDescription} ${"Disabled".formatString()}. $description"
		})
	}

	private fun handleSessionClosed(data: JSONObject?) {
		// Acts only when the field data carries chatSessionIsClosed as true; null data or a
		// missing key returns early.
		if (data?.optBoolean("chatSessionIsClosed") != true) return

		showChatCompleted()
		// Unsafe action types are blocked in every bubble, then the first bubble gets all its
		// actions back.
		setAllowedActions()

		(getChatBubbles().firstOrNull() as? ChatActionsView)?.enableAllActions()
	}

	private fun handleFieldData(hashData: HashMap<String, Any>) {
		val data = hashData["field_data"] as? JSONObject ?: return
		liveAgentHandler.handleStatusUpdate(data)
	}

	private fun handleTitleUpdate(data: JSONObject?) {
		// Both keys must be present; one alone leaves the progress title as it was.
		if (data != null && data.has("title") && data.has("subtitle")) {
			val title = data.optString("title", "")
			val subtitle = data.optString("subtitle", "")

			setProgressTitle(title, subtitle)
		}
	}

	private fun setAllowedActions() {
		val disabledActions = arrayOf("webview", "openUrl", "call")
		getChatBubbles().forEach {
			if (it is ChatActionsView) it.disableUnsafeActions(disabledActions)
		}
	}

	private fun sendCloseSession() {
		val action = Action()
		action.type = "url"
		// A non-string screen-data value gives a null URL.
		action.value = SdkUtils.getScreenDataValue(screen, "close_chat_session_url") as? String

		val data = JSONObject()
		data.put("message_room_id", getRoomId())
		action.data = data

		onFieldAction(action, null)
	}

	private fun dispatchLastBubble() {
		findLastBubble()?.let { disableBubbleActions(it) }
	}

	private fun sendCysaRexText(text: String?) {
		if (text != null) {
			// The request context carries from_health_assistant, the same flag addLoggedInMemberId
			// adds.
			requestContext.values.put("from_health_assistant", true)
			// not this class's submitMessage, which would drop the flag with the request
			super.submitMessage(text)
			clearInput()
		}
	}

	private fun findLastBubble(): ChatActionsView? {
		// Reads the second-to-last child, so with five children it reads index 3; with fewer than
		// two children or another view type the result is null.
		val lastView = contentLayout.getChildAt(contentLayout.childCount - 2) as? ChatActionsView
		return if (lastView is ChatActionsView) lastView else null
	}

	/**
	 * Runs after every app event, re-enabling all actions on the newest child when it is a
	 * ChatActionsView.
	 */
	private fun updateCurrentBubble() {
		(contentLayout.children.lastOrNull() as? ChatActionsView)?.enableAllActions()
	}

	private fun updateLiveAgentStatus() {
		// The attachment button shows only while the agent is IS_ACTIVE; waiting or not requested
		// hides it.
		if (liveAgentHandler.status == LiveAgentHandler.LiveAgentStatus.IS_ACTIVE) {
			chatPrompt.showAttachmentButton()
		} else {
			chatPrompt.hideAttachmentButton()
		}
	}

	private fun reloadScreen(screen: Screen) {
		// Views, the live listener and messages are cleared before bindScreen builds a new handler
		// and room; fadeIn restores the alpha that showScreen's fadeOut lowered.
		contentLayout.removeAllViews()

		secondaryContainer.removeAllViews()

		closeSession()
		clearMessages()

		bindScreen(screen)

		setViewsInitialized(false)

		dispatchEvent(AppEvent.OTHER, null)

		fadeIn()
		navigator.titleText.text = screen.title
		removeSubtitle()
	}

	/**
	 * Follows isFulfilling, which starts false.
	 */
	override fun isPaginationEnabled() = isFulfilling

	override fun disableBubbleActions(bubble: ChatActionsView) {
		// Only the bubble's flagged actions are disabled, not all of them.
		bubble.disableFlaggedActions()
	}

	override fun onAppEvent(activityType: AppEvent, map: HashMap<EventSource, Any?>?) {
		super.onAppEvent(activityType, map)
		updateCurrentBubble()
	}

	private fun sendLogRecommendation(data: JSONObject) {
		val action = Action().apply {
			type = "url"
			value = SdkUtils.getScreenDataValue(this@CysaRexScreen.screen, "log_recommendation_url") as? String
			this.data = data
		}
		onFieldAction(action, null)
	}

	override fun onHide() {
		super.onHide()
		// covered by a screen that it opened (a fulfillment), the chat and its live messages go on
		if (navigator.screenStack.peek() !== this) return
		// Only when this screen is itself on top does the close request for the room go out, and
		// only then is the listener detached.
		sendCloseSession()
		closeSession()
	}

	override fun requestClose(runnable: Runnable?) {
		// With an active live-agent session, closing waits for the dialog's accept button.
		if (liveAgentHandler.isSessionActive) {
			runAfterAccept(runnable)
		} else {
			super.requestBack(runnable)
		}
	}

	private fun onAcceptedRun(runnable: Runnable?, field: Field2) {
		// The close is marked confirmed on the activity before the deferred navigation runs.
		activity.setCloseConfirmed(true)
		runnable?.run()
	}

	private fun runAfterAccept(runnable: Runnable?) {
		val screenData = screen

		val color = SdkUtils.getScreenDataValue(screen, "tint_color") as? String
		// If the handler holds no close dialog, nothing is shown and the runnable never runs.
		liveAgentHandler.showCloseDialog(color, OnActionListener { onAcceptedRun(runnable, it) })
	}

	override fun addLoggedInMemberId() {
		super.addLoggedInMemberId()
		requestContext.values.put("from_health_assistant", true)
	}

	override fun submitMessage(text: String?) {
		// Typed messages clear the URL request first; sendCysaRexText calls the base method
		// directly and skips this.
		resetUrlRequest()
		super.submitMessage(text)
	}

	override fun requestBack(runnable: Runnable?) {
		when {
			// An open alert is only dismissed; this back press goes no further.
			activity.isAlertShowing() -> activity.dismissAlert(true)
			liveAgentHandler.isSessionActive -> runAfterAccept(runnable)
			else -> super.requestBack(runnable)
		}
	}

	override fun onBubbleActionClicked(action: Action, messagingBubbleText: ChatActionsView) {
		action.data?.let {
			// Actions carrying fulfillment data wait in pendingAction while their data is posted
			// to log_recommendation_url.
			if (it.has("fulfillment")) {
				pendingAction = action
				sendLogRecommendation(it)
				return
			}
		}

		super.onBubbleActionClicked(action, messagingBubbleText)
	}

	override fun onApiError(error: ApiError?) {
		super.onApiError(error)

		// A failed logging request still releases the held action, so the fulfillment is not
		// blocked.
		val capturedAction = pendingAction
		pendingAction = null

		if (capturedAction != null) onFieldAction(capturedAction, null)
	}

	override fun bindScreen(screen: Screen) {
		// A new handler per bind means a reloaded screen starts with fresh status; the websocket
		// is set up before base binding.
		liveAgentHandler = LiveAgentHandler(activity).also {
			it.authenticateWebsocket(screen)
		}

		super.bindScreen(screen)
		liveAgentHandler.handleScreenData(screen)

		createMessageRoom(screen)

		chatPrompt.apply {
			updateLiveAgentStatus()
			setEditTextBackgroundColor(Color.WHITE)
		}

		navigator.closeButton.apply {
			setImageResource(DrawableIds.closeIcon)
			setButtonColor(ColorHelper.getNamedColor(this@CysaRexScreen.hostActivity, bubbleColor))
			contentDescription = "Close Health Assistant".localize()
			val spacing = context.resources.getDimensionPixelSize(ColorRes2.buttonPadding)
			setPadding(spacing, spacing, spacing, spacing)
			// Only RelativeLayout params get vertical centering with a zero top margin; other
			// param types are kept unchanged.
			val params = (layoutParams as? RelativeLayout.LayoutParams)?.apply {
				topMargin = 0
				addRule(RelativeLayout.CENTER_VERTICAL)
			}
			layoutParams = params ?: layoutParams
		}

		configureTitleView()
	}

	private fun configureTitleView() = navigator.apply {
		val horizontalMargin = activity.resources.getDimensionPixelSize(ColorRes2.titleMargin)
		titleText.isAllCaps = false
		titleText.layoutParams = (titleText.layoutParams as ViewGroup.MarginLayoutParams).apply {
			setMarginStart(horizontalMargin)
			setMarginEnd(horizontalMargin)
		}
	}

	private fun createMessageRoom(screen: Screen) {
		val createMessageParams = SdkUtils.getScreenDataValue(screen, URL_CREATE_MESSAGE_PARAMS) as? JSONObject
		// A missing create_message_params gives a null room id, while a missing key inside it
		// gives 0 from optInt.
		setRoomId(createMessageParams?.optInt("message_room_id"))
	}

	fun onLayoutComplete(hasChanged: Boolean) {
		if (hasChanged) {
			scheduleScrollToBottom()
		}
	}

	override fun configureBubble(bubble: ChatMessageItem) {
		val image = bubble.viewField.image
		// A non-blank field image becomes the avatar; otherwise the base bubble setup applies.
		if (image != null && !image.isBlank()) bubble.setAvatarImage(image) else super.configureBubble(bubble)
	}

	override fun onFieldsUpdated(response: FieldsUpdateEvent?) {
		super.onFieldsUpdated(response)

		val data = response?.json ?: return
		val type = data.optString("params")
		// Option replies are recognized by params containing TDFieldOptionRight.
		val fromCysaRex = type.contains("TDFieldOptionRight")
		val messageType = data.optString("type")
		val capturedAction = pendingAction
		pendingAction = null

		// A held fulfillment takes precedence: this update is treated as the logging response and
		// nothing else is handled.
		if (capturedAction != null) {
			onFieldAction(capturedAction, null)
			return
		}

		if (fromCysaRex && !liveAgentHandler.isRequested) {
			dispatchLastBubble()
			sendCysaRexText(data.optString("text"))
			return
		}

		if (messageType == "systemServiceMessage") {
			val fieldData = ActionParser.parseField(data, null, false, null, null)
			handleFieldData(fieldData.data)

			insertUniqueMessage(fieldData, -1)
			scheduleScrollToBottom()

			// With a live agent requested, unsafe action types are blocked across all bubbles;
			// otherwise only the second-to-last bubble's flagged actions are disabled.
			if (liveAgentHandler.isRequested) {
				setAllowedActions()
			} else {
				dispatchLastBubble()
			}
		}
	}

	fun showScreen(screen: Screen) {
		this.screen = screen

		// The reload runs in the fade-out end action, so the old content is hidden before it is
		// replaced.
		fadeOut(Runnable {
			reloadScreen(screen)
		})
	}

	private fun fadeOut(runnable: Runnable?) {
		contentLayout.animate().apply {
			alpha(0f)
			withEndAction(runnable)
		}.start()
	}

	private fun fadeIn() {
		contentLayout.animate().apply {
			alpha(1f)
			duration = 300
		}.start()
	}

	override fun renderMessage(message: Field2, index: Int) {
		super.renderMessage(message, index)
		// Status is updated from the message before updateLiveAgentStatus reads it to set the
		// attachment button.
		liveAgentHandler.handleFieldData(message.data)
		handleSessionClosed(message.getFieldData())
		handleTitleUpdate(message.getFieldData())
		updateLiveAgentStatus()
	}

	companion object {
		private const val URL_CREATE_MESSAGE_PARAMS = "create_message_params"
	}
}
