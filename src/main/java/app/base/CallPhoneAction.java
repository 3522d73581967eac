/*
 * OnActionListener that calls a fixed phone number for an Action through the screen's
 * startActionIntent. On API 23 and later it checks CALL_PHONE at run time; if the permission is
 * missing it registers a PermissionResultHandler, sets awaitingExternalResult on the activity and
 * requests the permission with the request code that handler checks.
 */
package app.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.OnActionListener;

class CallPhoneAction implements OnActionListener {

    final BaseScreen screen;
    final String phoneNumber;
    final Action action;

    CallPhoneAction(BaseScreen screen, String phoneNumber, Action action) {
        this.screen = screen;
        this.phoneNumber = phoneNumber;
        this.action = action;
    }

    @Override
    public void onAction(Field2 field2) {
        //
        // Create the call intent and only fire it once the call permission is granted.
        //

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        callIntent.setData(Uri.parse("tel:" + phoneNumber));

        // LOLLIPOP_MR1 is API 22, so this branch covers API 23 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if ((screen.activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                screen.startActionIntent(callIntent, action);
            } else {
                // Ask for the permission; the call is placed from the result handler.
                screen.activity.setPermissionCallback(new PermissionResultHandler(this, callIntent));

                screen.activity.awaitingExternalResult = true;

                screen.activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        34567);
            }
        } else {

            int permissionCheck = ContextCompat.checkSelfPermission(screen.activity, android.Manifest.permission.CALL_PHONE);

            // Below API 23 the call starts only if the permission check passes; otherwise nothing
            // happens.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                screen.startActionIntent(callIntent, action);
            }
        }

    }
}
