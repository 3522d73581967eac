package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Below Android O, starts JWTRefreshService while holding a wake lock; on O and later the
 * broadcast is ignored.
 */
public final class JWTRefreshReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }

        startWakefulService(context, new Intent(context, JWTRefreshService.class));
    }
}
