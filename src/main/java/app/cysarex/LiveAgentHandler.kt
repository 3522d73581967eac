/*
 * Keeps the live agent's status and the close-dialog content taken from screen data or message
 * field data, and sets up PubNubManager from the screen's websocket_auth settings. All state
 * changes go through handleStatusUpdate, and it only acts when both closeDialog and
 * liveAgentStatus are present. isRequested and isSessionActive are derived from that state, and
 * showCloseDialog builds an alert from the stored dialog JSON.
 */
package app.cysarex

import app.pubnub.PubNubManager
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.OnActionListener
import org.json.JSONObject

class LiveAgentHandler(private val mainActivity: MainActivity) {

	/**
	 * Starts NOT_REQUESTED; only handleStatusUpdate changes it.
	 */
	var status: LiveAgentStatus = LiveAgentStatus.NOT_REQUESTED
		private set
	private var closeDialog: JSONObject? = null

	/**
	 * Needs dialog content plus any status other than NOT_REQUESTED, so is_waiting with a
	 * closeDialog counts as active.
	 */
	val isSessionActive get() = closeDialog != null && isRequested

	fun authenticateWebsocket(screen: Screen) {
		val authObject = SdkUtils.getScreenDataValue(screen, URL_WEBSOCKET_AUTH) as? JSONObject
		val settings = PubNubManager.instance.parseSettings(authObject)
		PubNubManager.instance.init(settings)
	}

	val isRequested: Boolean get() = status != LiveAgentStatus.NOT_REQUESTED

	fun showCloseDialog(color: String?, acceptActionListener: OnActionListener) {
		// With no stored dialog nothing is shown and the accept listener is never called.
		closeDialog?.let { data ->
			val title = data.optString("title") ?: ""
			val message = data.optString("message") ?: ""
			val buttonCancel = data.optString("buttonCancel") ?: ""
			val acceptButtonText = data.optString("buttonOk") ?: ""
			val imageUri = data.optString("image")
			val acceptButton = Field2().apply {
				this.title = acceptButtonText
				this.color = color
				clickActionListener = acceptActionListener
			}
			// Only the accept button goes in the list; the cancel label is passed as plain text.
			val clickActions = listOf(acceptButton)
			mainActivity.showAlert(title, null, message, buttonCancel, imageUri, clickActions, false, null)
		}
	}

	fun handleScreenData(screen: Screen) {
		// Missing or non-object screen_data becomes an empty object, which leaves the state
		// unchanged.
		handleStatusUpdate(screen.data[SDK_KEY_SCREEN_DATA] as? JSONObject ?: JSONObject())
	}

	fun handleFieldData(data: HashMap<String, Any>) {
		handleStatusUpdate(data["field_data"] as? JSONObject ?: JSONObject())
	}

	fun handleStatusUpdate(data: JSONObject) {
		// Both keys are required; a closeDialog that is not an object stores null, making
		// isSessionActive false.
		if (data.has("closeDialog") && data.has("liveAgentStatus")) {
			val statusValue = data.optString("liveAgentStatus") ?: ""
			status = LiveAgentStatus.fromValue(statusValue)
			closeDialog = data.optJSONObject("closeDialog")
		}
	}

	enum class LiveAgentStatus(val value: String) {
		NOT_REQUESTED("not_requested"),
		IS_WAITING("is_waiting"),
		IS_ACTIVE("is_active");

		companion object {
			/**
			 * Any unknown string, such as "ended", maps to NOT_REQUESTED.
			 */
			fun fromValue(value: String) = values().firstOrNull { it.value == value } ?: NOT_REQUESTED
		}
	}

	companion object {
		private const val URL_WEBSOCKET_AUTH = "websocket_auth"
		private const val SDK_KEY_SCREEN_DATA = "screen_data"
	}
}
