/*
 * Permission callback that completes a CallPhoneAction: for the request code CallPhoneAction uses,
 * a GRANTED first result starts the saved call intent through the screen, and any other result,
 * including an empty array from an interrupted request, clears awaitingExternalResult and shows a
 * localized denial alert.
 */
package app.base;

import android.content.Intent;
import android.content.pm.PackageManager;

import app.ui.PermissionCallback;

import com.gardafen.members.sdk.SdkCore;

class PermissionResultHandler implements PermissionCallback {

    final Intent intent;
    final CallPhoneAction callAction;

    PermissionResultHandler(CallPhoneAction callAction, Intent callIntent) {
        this.callAction = callAction;
        this.intent = callIntent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        callAction.screen.activity.awaitingExternalResult = true;

        if (requestCode == 34567) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted!.
                callAction.screen.startActionIntent(intent, callAction.action);
            } else {
                // Permission Denied
                callAction.screen.activity.awaitingExternalResult = false;
                callAction.screen.activity.showAlert(SdkCore.sessionListener.getLocalizedString("Phone permission denied"));

            }
        }
    }

}
