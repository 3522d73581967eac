/*
 * Android service that repeatedly posts a chat poll request on a worker thread and passes the
 * results to the static chatListener screen. onStartCommand reads the timeouts and the poll action
 * from a JSON intent extra, then starts the single worker thread made in the constructor. The loop
 * stops, posting a message on the UI handler, once there has been no network for longer than the
 * connection timeout, or no fields or failed calls for longer than the response timeout. All UI
 * calls go through chatListener.activity's handler, because the loop runs off the main thread.
 */
package com.gardafen.members.sdk.utils;

import app.api.ApiClient;
import app.api.FieldsUpdateEvent;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import app.ui.TdLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.screens.ChatTtsScreen;

public class ChatPollingService extends Service {
    /**
     * Set outside this class; a null value makes the loop stop on its next pass.
     */
    public static ChatTtsScreen chatListener = null;
    public static String intentExtraKey = "intent_chat_polling_service";
    private Action action;
    /**
     * Volatile because onDestroy and the loop clear it from different threads.
     */
    private volatile boolean running = true;
    /**
     * Timestamp of the first disconnected pass, or -1 while connected.
     */
    private long noConnectionSince = -1;
    /**
     * Milliseconds since noResponseSince, or -1 after a poll that returned fields.
     */
    private long elapsedNoResponse = -1;
    private long noResponseSince = -1;
    private int noConnectionWaitSeconds;
    private int noResponseTimeoutSeconds;
    private int noConnectionTimeoutSeconds;
    private Thread pollThread;

    /**
     * One thread per service instance; a second start throws and is caught in onStartCommand.
     */
    public ChatPollingService() {
        pollThread = new Thread(this::pollLoop, "td__chatPolling");
    }

    private void pollLoop() {
        while (running) {
            // Missing SDK state, auth token, config or listener ends polling before any request is
            // made.
            if (SdkCore.sdkHelper == null) {
                stopSelf();
                break;
            }

            if (SdkCore.authToken == null) {
                running = false;
                stopSelf();
                break;
            }

            if (SdkCore.config == null) {
                running = false;
                stopSelf();
                break;
            }

            if (chatListener == null) {
                running = false;
                stopSelf();
                break;
            }

            boolean connected = SdkUtils.isNetworkConnected(getApplicationContext());

            // Checked before this pass's connectivity result: with the default of 180 seconds,
            // polling stops on the first check more than 180000 ms after the outage began, checks
            // being spaced by the 15 s wait.
            if (noConnectionSince != -1 && (System.currentTimeMillis() - noConnectionSince) > noConnectionTimeoutSeconds * 1000) {
                if (chatListener != null) {
                    // show no connection message
                    chatListener.activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            chatListener.showNoConnection();
                        }
                    });
                }
                running = false;
                stopSelf();
                break;
            }

            // While offline the loop only sleeps and retries; the first offline pass records when
            // the outage began.
            if (!connected) {
                if (noConnectionSince == -1) {
                    noConnectionSince = System.currentTimeMillis();
                }

                try {
                    Thread.sleep(noConnectionWaitSeconds * 1000);
                } catch (Exception ignored) {
                }
                continue;
            } else {
                noConnectionSince = -1;
            }

            long t = System.currentTimeMillis();

            // Nothing is sent until onStartCommand has parsed an action.
            if (action == null) {
                continue;
            }
            HashMap<String, Object> params = new HashMap<>();
            try {
                // Request parameters come from the action's data; a conversion failure leaves them
                // empty and the request is still sent.
                params.putAll(JsonUtils.toMap(action.data));
            } catch (Exception ignored) {
            }

            TdLog.logInfo(this, " sending poll request with params: " + params);

            // Blocking call; action.value is used as the request path.
            Pair<Boolean, ?> response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, action.value, params, false);

            TdLog.logInfo(this, response.first + " response time: " + (System.currentTimeMillis() - t));

            // Checked after the blocking call so a service stopped meanwhile delivers nothing.
            if (!running) {
                TdLog.logWarning(this, "shouldRun=false, exiting! ");
                return;
            }

            if (response.first) {
                FieldsUpdateEvent event = new FieldsUpdateEvent(chatListener.activity, (JSONObject) response.second);

                // A chatPollingStop action clears running, but this pass still delivers the update
                // before the loop exits.
                for (Action action : event.actions) {
                    if (action.type.equals("chatPollingStop")) {
                        running = false;
                        stopSelf();
                    }
                }

                TdLog.logInfo(this, " response success, received " + event.fields.size() + " fields");

                // A poll that returns fields resets the no-response timer; empty polls start it or
                // extend the elapsed time.
                if (event.fields.size() > 0) {
                    noResponseSince = -1;
                    elapsedNoResponse = -1;
                } else {
                    if (noResponseSince == -1) {
                        noResponseSince = System.currentTimeMillis();
                    }
                    elapsedNoResponse = System.currentTimeMillis() - noResponseSince;
                }

                if (chatListener != null) {
                    chatListener.activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            chatListener.onFieldsUpdated(event);
                        }
                    });
                }
            } else {
                // A failed call counts toward the no-response timeout and waits
                // noConnectionWaitSeconds before the elapsed time is measured.
                TdLog.logError(this, " response FAILED: " + response.second);

                if (noResponseSince == -1) {
                    noResponseSince = System.currentTimeMillis();
                }

                try {
                    Thread.sleep(noConnectionWaitSeconds * 1000);
                } catch (Exception ignored) {
                }

                elapsedNoResponse = System.currentTimeMillis() - noResponseSince;
            }

            TdLog.logInfo(this, " elapsedNoResponse: " + elapsedNoResponse);

            // With the default of 300 seconds, polling stops once more than 300000 ms pass without
            // fields or with failed calls.
            if (elapsedNoResponse != -1 && elapsedNoResponse > noResponseTimeoutSeconds * 1000) {

                if (chatListener != null) {
                    // show timeout message
                    chatListener.activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            chatListener.showNoResponse();
                        }
                    });
                }
                running = false;
                stopSelf();
                break;
            }
        }
    }

    @Override
    public void onCreate() {
    }

    /**
     * Clearing running lets the worker exit at its next check instead of posting to the listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        TdLog.logInfo(this, " chat polling service stopped");

        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String json = intent != null ? intent.getStringExtra(intentExtraKey) : null;

        JSONObject jObj = null;
        if (json != null) {
            try {
                jObj = new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }

        // Without parseable JSON nothing starts and the system is told not to restart the service.
        if (jObj == null) {
            return START_NOT_STICKY;
        }

        // Values are in seconds; the defaults are a 15 s retry wait, a 300 s response timeout and
        // a 180 s connection timeout.
        noConnectionWaitSeconds = jObj.optInt("interval_no_connection_wait", 15);
        noResponseTimeoutSeconds = jObj.optInt("interval_no_response_timeout", 300);
        noConnectionTimeoutSeconds = jObj.optInt("interval_no_connection_timeout", 3 * 60);

        // From Android O on, the service runs in the foreground with notification id 3 on the user
        // session channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, SdkUtils.createNotification(getApplicationContext(),
                    "NOTIFICATION_CHANNEL_ID_USER_SESSION", jObj.optString("notification_chat_in_progress", null)));
        }

        action = ActionParser.parseAction(jObj.optJSONObject("action"));

        TdLog.logInfo(this, " chat polling service started, action: " + action);

        // Repeated start commands update the settings and action, but reuse the thread already
        // running.
        try {
            pollThread.start();
        } catch (IllegalThreadStateException e) {
            TdLog.logError(this, " worker thread already started. ");
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
