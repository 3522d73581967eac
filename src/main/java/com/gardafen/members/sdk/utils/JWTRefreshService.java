package com.gardafen.members.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import app.api.ApiClient;
import app.api.AuthToken;

import app.ui.TdLog;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkManager;
import com.gardafen.members.sdk.data.User;

import org.json.JSONObject;

/**
 * Background refresh of the JWT held in SdkCore.config: skips when there is no token, no recorded
 * event, or the last event is over 21600000 ms old. Otherwise it posts
 * authentication/token_refresh, stores the returned token, rebuilds the current user for Member
 * tokens and schedules the next refresh. Any failure clears the token, so later runs skip until a
 * new one is set. Each path completes the wakeful intent so the receiver's wake lock is released.
 */
public final class JWTRefreshService extends IntentService {
    public JWTRefreshService() {
        super("JWTRefreshService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (SdkCore.config == null || SdkCore.config.jwt == null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } else if (SdkCore.lastEventTime == -1) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } else if (System.currentTimeMillis() - SdkCore.lastEventTime > 21600000) {
            // last event older than 6 hours
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } else {
            Pair<Boolean, ?> response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "authentication/token_refresh", null, false);
            if (response.first) {
                try {
                    // The new token is built from the "authentication" object; a missing key or
                    // wrong type throws and reaches the catch below.
                    SdkCore.config.jwt = new AuthToken(((JSONObject) response.second).getJSONObject("authentication"));
                    if (SdkCore.config.jwt.type.equals("Member")) {
                        SdkCore.currentUser = new User();
                        SdkCore.currentUser.setMemberID(SdkCore.config.jwt.memberId);
                    }
                    TdLog.logInfo(this, "successfully refreshed JDT");
                    // Only a successful refresh schedules the next one.
                    SdkManager.getInstance(getApplicationContext()).scheduleJwtRefresh();
                } catch (Exception e) {
                    // Clearing the token makes the next run stop at the first check.
                    SdkCore.config.jwt = null;
                    TdLog.logError(this, "tokenRefresh: Error: " + e.getMessage());
                }
            } else {
                SdkCore.config.jwt = null;
                TdLog.logError(this, "tokenRefresh: Error: " + response.second);
            }
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
