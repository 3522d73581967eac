package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.api.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.TdLog;
import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import app.res.StringIds;

import org.json.JSONObject;

/**
 * This service polls the backend at a regular interval for the status of the main consult.
 * Based on the status a few actions need to be taken:
 * <ul>
 * <li>the status is always broadcast to the UI</li>
 * <li>if UI is not open and the status changed, create a notification with the status or message text</li>
 * <li>if the consult was completed or cancelled, the service can be shut down</li>
 * </ul>
 * <p>
 * Additionally, the service runs on its own thread, contrary to the Android norm.
 * Communication is done via the LocalBroadcast manager
 */
public final class WaitingRoomPollingService extends Service {

    /**
     * Holds -1 until a status eligible for a notification, other than Completed or Cancelled, is
     * seen. It is written only on the polling thread and is never reset to -1 here.
     */
    public static int activeConsultId = -1;
    /**
     * Cleared by onDestroy. The loop reads it only at the top of each pass, so a request or sleep
     * already under way still finishes first.
     */
    private volatile boolean  running          = true;
    /**
     * The thread is created with the service instance but only started in onCreate. Every exit
     * path calls stopSelf and returns, which ends the thread.
     */
    private          Thread   pollingThread   = new Thread(new Runnable() {
        @Override
        public void run() {

            while (running) {

                // The delay is picked from the foreground and login state at the start of the
                // pass. A failed call multiplies it further down.
                long delay = getPollingDelay();

                if (SdkCore.sdkHelper == null) {
                    stopSelf();
                    return;
                }

                TdLog.logInfo(this, "WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + SdkCore.isLoggedIn);


                // Without a token no client can be built, so polling ends instead of retrying.
                if (SdkCore.authToken == null) {
                    stopSelf();
                    return;
                }

                // The client is rebuilt each pass from the current token, so a token change takes
                // effect on the next poll.
                SdkCore.config = ApiClient.getInstance(getApplicationContext(), SdkCore.authToken);
                // When no id is stored, the default is sent as the string "-1".
                String consultId = "" + SdkCore.getPrefLong("pref_consult_id", -1L);

                // In SDK runtime a current index other than -1 overrides the stored consult id.
                if (SdkUtils.isSdkRuntime()) {
                    if (SdkCore.currentIndex != -1) {
                        consultId = "" + SdkCore.currentIndex;
                    }
                }
                TdLog.logInfo(this, "WaitingRoomPollingService polling for consult_id: " + consultId);

                ApiClient apiClient = SdkCore.config;

                if (apiClient != null) {

                    JSONObject response = apiClient.getConsultStatus(consultId);

                    TdLog.logInfo(this, "WaitingRoomPollingService response: " + response);

                    // A null response counts as a failure: nothing is broadcast and the delay is
                    // stretched.
                    if (response != null) {
                        Intent intent         = new Intent("consult_status_intent");
                        String consultStatus  = response.optString("consult_status");
                        String notificationText = response.optString("status_text");
                        String messageText = response.optString("message_text");
                        int    int_consultId  = response.optInt("consultation_id");

                        TdLog.logInfo(this, "WaitingRoomPollingService consultStatus: " + consultStatus);

                        intent.putExtra("status_text", notificationText);
                        intent.putExtra("consultation_id", int_consultId);
                        intent.putExtra("member_id", response.optInt("member_id"));

                        intent.putExtra("consult_status", consultStatus);

                        // only care about updating notifications if app is not visible and last status since app was visible
                        // wasn't the same as current status
                        if (!SdkCore.isLoggedIn && !MainActivity.isInForeground && !consultStatus.equalsIgnoreCase("Requested")
                                && !consultStatus.equalsIgnoreCase(SdkCore.getPrefString("pref_consult_status",""))) {

                            // Final statuses do not overwrite activeConsultId, so it keeps the
                            // last id that was still active.
                            if (!consultStatus.equalsIgnoreCase("Cancelled")
                                    && !consultStatus.equalsIgnoreCase("Completed")) {
                                activeConsultId = int_consultId;
                            }


                            if (!SdkUtils.isSdkRuntime()) {

                                // notification
                                TdLog.logInfo(this, "WaitingRoomPollingService setting notification...");

                                try {
                                    int notificationId = AppMainActivity.INITIAL_STATE;
                                    String title = getString(StringIds.notificationTitle);
                                    // optString returns "" for a missing key, so message is never
                                    // null. An empty message_text falls back to status_text.
                                    String message = (messageText.isEmpty()) ? notificationText : messageText;
                                    Notification notification = SdkCore.sessionListener.buildNotification(title,
                                            message,getApplicationContext(),
                                            AppMainActivity.class,
                                            null,
                                            true,
                                            "NOTIFICATION_CHANNEL_ID_GENERAL");

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                    // The fixed id 1 makes each new status notification replace
                                    // the previous one.
                                    notificationManager.notify(1, notification);

                                    // The stored status is only updated outside SDK runtime, so the
                                    // repeat-status check above compares against the last status that
                                    // produced a notification.
                                    SdkCore.putPrefString("pref_consult_status",consultStatus);

                                }
                                catch (Exception e) {
                                    TdLog.logInfo(this, "WaitingRoomPollingService notification failed: " + e);
                                }

                            }
                        }

                        // Sent for every non-null response, whatever the visibility, and before
                        // the final-status check, so the UI also receives Completed and Cancelled.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        if (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled")) {
                            // consult done, stop service
                            stopSelf();
                            return;
                        }
                    }
                    else {
                        // Compound assignment narrows back to long. For example, 20000 ms * 3.0 =
                        // 60000 ms in the foreground, or 40000 ms * 3.0 = 120000 ms in the
                        // background.
                        delay *= getFailureCoefficient();
                        TdLog.logInfo(this, "api call failure, polling delay: " + delay + ", coeff: " + getFailureCoefficient());
                    }

                    // update polling start time
                    if (SdkCore.isLoggedIn) {
                        // While logged in the start time keeps moving forward, so the background
                        // limit counts from the last logged-in poll.
                        SdkCore.putPrefLong("pref_waiting_room_polling_start", System.currentTimeMillis());
                    }
                    else {
                        // check polling time limit
                        long pollingTime = System.currentTimeMillis() - SdkCore.getPrefLong("pref_waiting_room_polling_start", 0L);
                        // If no start time was ever stored, the default 0 makes the elapsed time
                        // equal the current epoch time, which exceeds the limit at once.
                        TdLog.logInfo(this, "WaitingRoomPollingService: polling for " + (pollingTime / 1000.0f / 60f) + " minutes");

                        // With the default of 120 minutes the limit is 7,200,000 ms.
                        if (pollingTime > getPollingTimeLimit()) {
                            TdLog.logInfo(this, "WaitingRoomPollingService stopped polling over time limit");
                            stopSelf();
                            return;
                        }
                    }

                    try {
                        // An interrupt only cuts the sleep short. The loop goes on while running
                        // is true.
                        Thread.sleep(delay);
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    stopSelf();
                    return;
                }
            }
        }
    }, "td__waitingRoomPolling");

    /**
     * @return the delay in milliseconds before polling the backend for another update.
     */
    private long getPollingDelay() {
        // Both the visible UI and a logged-in session use the shorter foreground delay.
        if (MainActivity.isInForeground || SdkCore.isLoggedIn)
            return getForegroundPollingDelay();
        else {
            return getBackgroundPollingDelay();
        }
    }

    /**
     * Return delay based on long run (backgrounded) settings
     * @return delay in milliseconds
     */
    private long getBackgroundPollingDelay() {
        // The preference is stored in seconds. The default 40 gives 40000 ms.
        return SdkCore.getPrefLong("pref_polling_config_background_delay", 40L) * 1000L;

    }

    /**
     * Disallow polling for longer than this time when running in the background
     * @return time limit in milliseconds
     */
    private long getPollingTimeLimit() {
        // The preference is stored in minutes. For example, 120 * 1000 * 60 = 7,200,000 ms.
        return SdkCore.getPrefLong("pref_polling_max_time", 120L) * 1000L * 60L;
    }

    /**
     * Multiply polling delay by this coefficient after an api call failure
     *
     * @return failure coefficient
     */
    private float getFailureCoefficient() {
        // Applied to the chosen delay after a failed call. The default 3.0 triples it.
        return SdkCore.getPrefFloat("pref_polling_config_failure_coeff", 3.0F);
    }

    /**
     * Return delay based on short run (app open) settings
     * @return delay in milliseconds
     */
    private long getForegroundPollingDelay() {
        // The preference is stored in seconds. The default 20 gives 20000 ms.
        return SdkCore.getPrefLong("pref_polling_config_foreground_delay", 20L) * 1000L;
    }


    @Override
    public void onCreate() {
        // onCreate runs once per service instance, so the thread is started only once. A Thread
        // cannot be started twice.
        pollingThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only requests the loop to stop. A sleep in progress still runs to its end.
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it. The new instance starts a fresh
        // polling thread in onCreate.
        return START_STICKY;
    }
}
