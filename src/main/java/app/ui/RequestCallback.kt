/*
 * Callbacks for the start, success, error and finish of a service request, each given its
 * ServiceRequestType.
 */
package app.ui

import com.gardafen.members.sdk.utils.ServiceRequestType

interface RequestCallback {
    fun onStart(status: ServiceRequestType)
    fun onSuccess(status: ServiceRequestType)
    fun onError(status: ServiceRequestType, exception: Exception)
    fun onFinish(status: ServiceRequestType)

}
