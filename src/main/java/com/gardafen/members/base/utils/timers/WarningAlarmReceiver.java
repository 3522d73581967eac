/*
 * Receives the session-warning alarm and, unless BaseActivity.timersDisabled is set, starts
 * WarningTimerAlarmService to warn the user.
 */
package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.gardafen.members.sdk.BaseActivity;

public class WarningAlarmReceiver
    extends WakefulBroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (BaseActivity.timersDisabled) {
            return;
        }

        Intent service = new Intent(context, WarningTimerAlarmService.class);
        // From Android O a background start must be a foreground-service start; below O the
        // wakeful start holds a wake lock that the service releases when it finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        }
        else {
            WakefulBroadcastReceiver.startWakefulService(context, service);
        }
    }
}
