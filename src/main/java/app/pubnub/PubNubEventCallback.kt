/*
 * Subscribe callback that debug-logs each PubNub event it receives. Messages are also wrapped in
 * an EncryptedMessage and passed on to the LiveMessagingListener. Every other event type is only
 * logged, so nothing else here changes state or calls the listener.
 */
package app.pubnub

import app.messaging.LiveMessagingListener
import app.transport.EncryptedMessage
import app.ui.TdLog
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult

class PubNubEventCallback(private val pubNubEventListener: LiveMessagingListener): SubscribeCallback() {
    companion object {
        /**
         * Every entry gets the "Status callback: " prefix, so a file event is logged as "Status
         * callback: File callback: ...". The companion object itself is passed as the first
         * argument to TdLog.
         */
        private fun log(message: String) {
            TdLog.logDebug(this, "Status callback: $message")
        }
    }

    override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
        log("UUid callback: " + pnChannelMetadataResult)
    }

    override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
        log("File callback: " + pnFileEventResult)
    }

    override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        log("Membership callback: " + pnMembershipResult)
    }

    /**
     * Channel, publisher and content are logged as three separate entries before the message is
     * forwarded. The listener gets the raw message payload in an EncryptedMessage, with no check
     * or change here.
     */
    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        log("Message channel: " + pnMessageResult.channel)
        log("Message publisher: " + pnMessageResult.publisher)
        log("Message content: " + pnMessageResult.message)
        pubNubEventListener.onMessageReceived(EncryptedMessage(pnMessageResult.message))
    }

    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        log("Message action callback: " + pnMessageActionResult)
    }

    /**
     * Presence joins, leaves and timeouts are logged field by field but never reach the listener.
     */
    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        log("Presence channel: " + pnPresenceEventResult.channel)
        log("Presence event: " + pnPresenceEventResult.event)
        log("Presence uuid: " + pnPresenceEventResult.uuid)
    }

    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        log("Signal callback: " + pnSignalResult)
    }

    /**
     * Status changes are only logged, so nothing here reacts to connection or subscription status.
     */
    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        log("Status callback: " + pnStatus)
    }

    override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
        log("uuid callback: " + pnUUIDMetadataResult)
    }
}
