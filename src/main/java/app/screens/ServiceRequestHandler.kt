/*
 * Takes the user through enabling each service named in the screen's required array, one at a
 * time, before continuing. requiredServices works as a queue. requestNextService hands its head to
 * that type's handleRequest with this handler as the callback. Every path that sees the service
 * become available calls onFinish, which drops the type, clears pendingRequest and asks for the
 * next one; an empty queue calls continueToNext. onStart asks to enable Bluetooth and listens for
 * adapter state broadcasts. onSuccess requests fine location permission, and onError resolves a
 * resolvable location error through an activity result.
 */
package app.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import app.base.BaseScreen
import app.events.AppEvent
import app.events.EventSource
import app.ui.RequestCallback
import app.ui.TdLog
import com.google.android.gms.common.api.ResolvableApiException
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.JsonUtils
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.utils.ServiceRequestType
import com.gardafen.members.sdk.views.OnActionListener
import org.json.JSONArray

class ServiceRequestHandler : BaseScreen(), RequestCallback {
    /**
     * This is an ordered queue of service types still to enable. Only its first element is
     * requested at a time, and onFinish removes a type once it is done.
     */
    private val requiredServices: MutableList<ServiceRequestType> = ArrayList()
    private var pendingRequest: ServiceRequestType? = null
    /**
     * This flag keeps bluetoothStateReceiver from being registered twice, and from being
     * unregistered when it is not registered, which the platform rejects with an exception.
     */
    private var bluetoothReceiverRegistered = false
    private fun requestNextService() {
        if (!requiredServices.isEmpty()) {
            val requestType = requiredServices[0]
            // The head is not removed here. It stays queued until onFinish, so tapping the button
            // again requests the same service again.
            requestType.handleRequest(this, activity)
        } else {
            // all required services are available
            continueToNext()
        }
    }

    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The receiver acts only while Bluetooth is the awaited request and the adapter
                // reports enabled. It unregisters itself before finishing so later state changes
                // do not reach it.
                if (pendingRequest == ServiceRequestType.SERVICE_BLUETOOTH) {
                    if (SdkUtils.isBluetoothEnabled()) {
                        TdLog.logInfo(this, "bluetooth service enabled")
                        activity.unregisterReceiver(this)
                        bluetoothReceiverRegistered = false
                        pendingRequest?.let { onFinish(it) }
                    }
                }
            }
        }
    }

    private fun loadRequiredServices() {
        val required: Any? = SdkUtils.getScreenDataValue(screen, "required")
        if (required !is JSONArray) {
            return
        }
        TdLog.logInfo(this, "required: $required")
        val list = JsonUtils.toList(required)
        for (obj in list) {
            if (obj !is String) {
                continue
            }
            // Non-string entries and strings matching no ServiceRequestType value are skipped.
            val serviceRequestType: ServiceRequestType = ServiceRequestType.values().firstOrNull { it.value == obj } ?: continue
            requiredServices.add(serviceRequestType)
        }
    }

    private fun onRequestServicesClicked(field: Field2) {
        requestNextService()
    }

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)
        loadRequiredServices()
        val button: Field2? = Field2.getFieldByName(this.screen.fields, "requestServicesButton")
        if (button != null) {
            // The sequence starts only from this button; binding the screen requests nothing.
            button.clickActionListener = OnActionListener { field -> onRequestServicesClicked(field) }
        }
    }

    override fun onStart(requestType: ServiceRequestType) {
        TdLog.logInfo(this, "requesting service: bluetooth")
        pendingRequest = requestType
        // The receiver is registered before the enable dialog is launched, so a state change
        // caused by the dialog is not missed.
        if (!bluetoothReceiverRegistered) {
            activity.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            bluetoothReceiverRegistered = true
        }
        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(enableIntent, 1)
    }

    @SuppressLint("NewApi")
    override fun onSuccess(requestType: ServiceRequestType) {
        TdLog.logInfo(this, "requesting permission: location")
        pendingRequest = requestType
        // The result counts only for this request code with a first grant entry of
        // PERMISSION_GRANTED. A denial or an empty result leaves the type pending and still
        // queued.
        hostActivity.setPermissionCallback { requestCode: Int, _, grantResults: IntArray ->
            if (requestCode == 12345) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TdLog.logInfo(this, "location permission granted")
                    if (pendingRequest != null) {
                        pendingRequest?.let { onFinish(it) }
                    }
                }
            }
        }
        hostActivity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 12345)
    }

    override fun onShown() {
        super.onShown()
        hostActivity.setServicesScreenShown(true)
        // The user may return while Bluetooth is still awaited with no receiver. If Bluetooth was
        // enabled meanwhile, the request finishes at once; otherwise the receiver is registered
        // again to wait.
        if (pendingRequest == ServiceRequestType.SERVICE_BLUETOOTH && !bluetoothReceiverRegistered) {
            if (SdkUtils.isBluetoothEnabled()) {
                pendingRequest?.let { onFinish(it) }
            } else {
                activity.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                bluetoothReceiverRegistered = true
            }
        }
    }

    override fun onHide() {
        super.onHide()
        hostActivity.setServicesScreenShown(false)
        // Unregistering on hide stops broadcasts while the screen is away. pendingRequest is kept
        // so that onShown can resume the wait.
        if (bluetoothReceiverRegistered) {
            activity.unregisterReceiver(bluetoothStateReceiver)
            bluetoothReceiverRegistered = false
        }
    }

    override fun onError(requestType: ServiceRequestType, e: Exception) {
        // Only resolvable errors are handled; any other exception leaves the queue and
        // pendingRequest unchanged.
        when (e) {
            is ResolvableApiException -> {
                TdLog.logInfo(this, "requesting service: location")
                pendingRequest = requestType
                try {
                    // The listener is installed before startResolutionForResult so the dialog's
                    // result reaches it. It finishes only on a matching request code, RESULT_OK
                    // and a pending location request.
                    hostActivity.setActivityResultListener { requestCode: Int, resultCode: Int, data: Intent? ->
                        if (requestCode == 357418) {
                            if (resultCode == Activity.RESULT_OK) {
                                if (pendingRequest == ServiceRequestType.SERVICE_LOCATION) {
                                    TdLog.logInfo(this, "location services enabled")
                                    pendingRequest?.let { onFinish(it) }
                                }
                            }
                        }
                    }
                    e.startResolutionForResult(hostActivity, 357418)
                } catch (ex: IntentSender.SendIntentException) {
                    // Log the error and clear the pending state so the request can be retried.
                    TdLog.logInfo(this, "location resolution failed: ${ex.message}")
                    pendingRequest = null
                }
            }
            else -> return
        }
    }

    override fun onFinish(requestType: ServiceRequestType) {
        // Only the first matching occurrence is removed. pendingRequest is cleared even if the
        // type was not queued, and the current head is requested next.
        requiredServices.remove(requestType)
        pendingRequest = null
        requestNextService()
    }

    companion object
}
