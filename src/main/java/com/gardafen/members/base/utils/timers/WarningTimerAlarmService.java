/*
 * Handles the session-warning alarm. It sends a local warning_timer_intent broadcast, whatever
 * state the activity is in. If the app is in the background, the user has no pin and a
 * MainActivity instance still exists, it also posts a notification saying when the session ends.
 * Nothing is logged out here. The wake lock from the receiver is released at the end.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import app.res.StringIds;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.SdkUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import services.BaseIntentService;

public class WarningTimerAlarmService extends BaseIntentService {
    public WarningTimerAlarmService() {
        super(WarningTimerAlarmService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the receiver starts this as a foreground service, which must call
            // startForeground soon after it starts. Id 3 is the placeholder, separate from the
            // warning's id 2.
            this.startForeground(3, SdkUtils.createNotification(this.getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", null));
        }

        // send a broadcast so the activity knows that its session is about to end
        Intent broadcast = new Intent("warning_timer_intent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        if (!MainActivity.isInForeground) {
            // Unlike the logout service, this also needs a live MainActivity, so no warning is
            // shown once the activity is gone.
            if (SdkCore.currentUser != null && SdkCore.currentUser.pin == null && MainActivity.instance != null) {
                String title = this.getString(StringIds.notificationTitle);
                // build the notification to tell the user
                DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm a");
                // The end time shown is now plus one minute in h:mm a; at 14:05 in an English
                // locale the text ends with "2:06 PM".
                DateTime endTime = new DateTime(System.currentTimeMillis()).plusMinutes(1);
                String text = "Your Carewell session will end at " + endTime.toString(dtf);

                Notification notification = SdkCore.sessionListener.buildNotification(
                        title,
                        text,
                        this,
                        SdkCore.sessionListener.getMainActivityClass(),
                        null,
                        false,
                        "NOTIFICATION_CHANNEL_ID_USER_SESSION");

                // fire the notification
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The logout service uses the same id 2, so its later "session ended" notice
                // replaces this warning.
                notificationManager.notify(2, notification);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
