/*
 * Singleton that holds at most one PubNub client, built from parsed settings and subscribed to a
 * single channel. It lets event callbacks be attached or removed. addListener and removeListener
 * do nothing until init has stored a client.
 */
package app.pubnub

import android.net.Uri
import app.messaging.PubNubSettings
import app.res.StringIds
import app.ui.TdLog
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.utils.SdkUtils
import org.json.JSONObject

object PubNubManager {

    /**
     * Exposes the object under a plain static field, so Java callers can reach it without the
     * INSTANCE accessor.
     */
    @JvmField val instance = this

    private var pubNub: PubNub? = null

    fun addListener(pubNubEventListener: PubNubEventCallback) {
        pubNub?.addListener(pubNubEventListener)
    }

    fun init(settings: PubNubSettings?) {
        if (!SdkUtils.isAlwaysEnabled()) {
            TdLog.logError(this, "PubNub library is NOT in the classpath")
            return
        }

        if (settings == null) {
            TdLog.logError(this, "PubNub settings are null")
            return
        }

        // A stored preference overrides the bundled string resource. Only the URI's authority
        // (host and optional port) becomes the origin, and TLS is on only when the scheme is
        // exactly "https".
        val origin = Uri.parse(SdkCore.getPrefString("pref_pubnub_origin", null)
            ?: SdkCore.getContext().getString(StringIds.pubnub_origin))
        val pnConfiguration = PNConfiguration().apply {
            setAuthKey(settings.authKey)
            setSubscribeKey(settings.subscriberKey)
            setOrigin(origin.authority)
            setSecure(origin.scheme == "https")
        }
        val pubNub = PubNub(pnConfiguration)
        // Subscription starts before the client is stored, so listeners can only be added after
        // subscribe has been issued.
        pubNub.subscribe().channels(listOf(settings.channel)).execute()
        this.pubNub = pubNub
    }

    /**
     * optString yields an empty string for a missing key, so absent fields give empty settings
     * values, not null. Only a null JSON object returns null.
     */
    fun parseSettings(json: JSONObject?): PubNubSettings? {
        return json?.run {
            val authKey = optString("auth")
            val subscriberKey = optString("pubnub_subscribe_key")
            val channel = optString("channel_name")
            PubNubSettings(authKey, subscriberKey, channel)
        }
    }

    fun removeListener(pubNubEventListener: PubNubEventCallback) {
        pubNub?.removeListener(pubNubEventListener)
    }
}
