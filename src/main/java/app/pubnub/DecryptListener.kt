/*
 * Callback pair that receives either a result value or an ApiError.
 */
package app.pubnub

import app.api.ApiError

internal interface DecryptListener {
    fun onSuccess(result: Any)
    fun onError(error: ApiError)
}
