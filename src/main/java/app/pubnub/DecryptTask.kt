/*
 * Runnable that posts the form values to the endpoint held in the action, then passes the outcome
 * to the listener on the UI thread.
 */
package app.pubnub

import app.api.ApiClient
import app.api.ApiError
import app.api.FlowData
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action

internal class DecryptTask(
    private val activity: MainActivity,
    private val action: Action?,
    private val urlRequest: FlowData,
    private val messageDecryptListener: DecryptListener
) : Runnable {

    override fun run() {
        // If the action or its value is null, run returns without a call or callback. Otherwise
        // the Pair's first flag picks success, and on failure its second item is cast to ApiError.
        val response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, action?.value ?:
        return, urlRequest.values, false)
        activity.runOnUiThread {
            if (response.first) {
                messageDecryptListener.onSuccess(response.second)
            } else {
                messageDecryptListener.onError(response.second as ApiError)
            }
        }
    }
}
