/*
 * Runs the logout step when the logout alarm fires. It first notifies the SDK helper. If the app
 * is in the background and the current user has no pin, it posts a "session ended" notification. A
 * live MainActivity then gets a local logout_timer_intent broadcast; with no activity, the user's
 * background logout runs here. Last, it releases the wake lock the receiver took.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.res.StringIds;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.SdkUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import services.BaseIntentService;

public class LogoutTimerAlarmService
    extends BaseIntentService
{
    public LogoutTimerAlarmService() {
        super(LogoutTimerAlarmService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the receiver starts this as a foreground service, which must call
            // startForeground soon after it starts. Id 3 is the placeholder session notification,
            // separate from id 2, which is the one the user sees.
            this.startForeground(3, SdkUtils.createNotification(this.getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", null));
        }

        SdkCore.sdkHelper.onLogoutTimer();

        if (!MainActivity.isInForeground) {
            // Only a logged-in user without a pin is notified here; a user with a pin gets neither
            // this notification nor the background logout below.
            if (SdkCore.currentUser != null && SdkCore.currentUser.pin == null) {
                // build the notification to tell the user
                String title = getString(StringIds.notificationTitle);
                String text = "Your session ended";
                Notification notification = SdkCore.sessionListener.buildNotification(
                        title,
                        text,
                        this,
                        SdkCore.sessionListener.getMainActivityClass(),
                        null,
                        false,
                        "NOTIFICATION_CHANNEL_ID_USER_SESSION");

                // fire the notification
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // The warning service also uses id 2, so this replaces any session warning still
                // showing.
                notificationManager.notify(2, notification);
            }
        }

        // A live activity handles its own logout when it gets the broadcast; the direct logout
        // below runs only when no activity instance exists.
        if (MainActivity.instance!= null) {
            // send a broadcast so the activity knows that its session is over
            Intent broadcast = new Intent("logout_timer_intent");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        else {
            // perform the required logout action
            if (SdkCore.currentUser != null && SdkCore.currentUser.pin == null) {
                User.logOutBackgroundTasks();
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }
}
