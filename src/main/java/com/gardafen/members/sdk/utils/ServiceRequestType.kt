/*
 * Maps request identifiers to handlers that check a device service or permission and report the
 * result through a RequestCallback. Bluetooth and the location permission are checked
 * synchronously: onFinish is called when already satisfied, otherwise onStart or onSuccess.
 * Location services are requested through SdkUtils, which later reports back with onFinish or
 * onError and the exception.
 */
package com.gardafen.members.sdk.utils

import android.Manifest
import android.app.Activity
import app.ui.RequestCallback
import com.google.android.gms.location.LocationSettingsResponse

enum class ServiceRequestType(val value: String) {
    SERVICE_BLUETOOTH("service_bluetooth") {
        override fun handleRequest(requestHandler: RequestCallback, activity: Activity) {
            if (SdkUtils.isBluetoothEnabled()) {
                requestHandler.onFinish(SERVICE_BLUETOOTH)
            } else {
                requestHandler.onStart(SERVICE_BLUETOOTH)
            }
        }
    },
    SERVICE_LOCATION("service_location") {
        override fun handleRequest(requestHandler: RequestCallback, activity: Activity) {
            SdkUtils.requestLocation(activity, object : SdkUtils.LocationListener {
                override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                    requestHandler.onFinish(SERVICE_LOCATION)
                }

                override fun onFailure(e: Exception) {
                    requestHandler.onError(SERVICE_LOCATION, e)
                }
            })
        }
    },
    PERMISSION_LOCATION("permission_location") {
        override fun handleRequest(requestHandler: RequestCallback, activity: Activity) {
            if (SdkUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestHandler.onFinish(PERMISSION_LOCATION)
            } else {
                // A missing permission is reported with onSuccess rather than onStart.
                requestHandler.onSuccess(PERMISSION_LOCATION)
            }
        }
    };

    /**
     * All three constants override this, so the empty default never runs for them.
     */
    open fun handleRequest(requestHandler: RequestCallback, activity: Activity) {}
}
