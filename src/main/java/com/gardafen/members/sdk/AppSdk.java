/*
 * Default implementation of the SDK's host hooks. Most callbacks are empty, and isEnabled,
 * parseIntent and shouldShowWarning return fixed values. The working parts build notifications
 * whose tap opens a given activity with push extras, and forward analytics to SdkCore and to the
 * SdkManager callback. Others feed the last known location to one lazily created GeofenceHandler,
 * register the Firebase token with the backend on a worker thread, and format localized strings
 * from SdkCore.extraParams. They read SdkCore statics such as appContext, config and currentUser,
 * which must be set before those methods run.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gardafen.members.R;
import com.gardafen.members.sdk.utils.EventCategory;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.utils.Translations;

import app.api.ApiClient;
import app.geofence.GeofenceHandler;
import app.res.DrawableIds;
import app.ui.IntentData;
import app.ui.TdLog;

import java.util.HashMap;
import java.util.Map;

public class AppSdk
{
    /**
     * Created on first use by updateLocation or requestLocationUpdates and then reused, so every
     * location goes to the same handler.
     */
    protected GeofenceHandler locationTracker;

    /**
     * This hook and the ones below through onSessionStart have empty bodies, so calling them here
     * has no effect.
     */
    public void onAttach(Context context) {

    }

    public void onSessionTag(String tag) {

    }

    public void onEvent(EventCategory eventCategory, String event) {

    }

    public void onEventWithParams(EventCategory eventCategory, String event, Map<String, String> params) {

    }

    public void onException(Exception e) {
    }

    public void onStatusChanged(int status) {
    }

    public void onToken(String fcm) {
    }

    public void onSessionStart() {
    }

    /**
     * Always logs the event and sends it through SdkCore. With includeAafEvent it also passes a
     * type/name map to the SdkManager callback, if one is registered, and passes {success=true} to
     * trackAppsFlyerValues, which only logs. For example, name "login" gives the callback
     * {type=event, name=login}.
     */
    public void trackEvent(String name, String category, String label, boolean includeAafEvent) {
        TdLog.logInfo(SdkCore.class, " analytics event: " + name + ", category: " + category + ", label: " + label);
        SdkCore.sendTrackingEvent(name, category, label);

        if (includeAafEvent) {
            SdkManager.StringMapCallback analyticsCallback = SdkManager.getStringMapCallback();
            if (analyticsCallback != null) {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("type", "event");
                eventMap.put("name", name);
                analyticsCallback.onResult(eventMap);
            }

            Map<String, Object> appsFlyerMap = new HashMap<>();
            appsFlyerMap.put("success", true);

            trackAppsFlyerValues(name, appsFlyerMap);
        }
    }

    public void addExtras(Intent intent, Map<String, String> extras) {
        // the push's data, which the main activity reads when the notification opens it (checkForPushData)
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
    }

    /**
     * Builds but does not post the notification; tapping it opens activity T with the extras. A
     * null channel leaves no channel set on O and above.
     */
    public Notification buildNotification(String title, String msg, Context context, Class<?> T, Map<String, String> extras, boolean repeated, String channel) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
            .setSmallIcon(DrawableIds.notificationIcon)
            .setContentText(msg)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
            .setContentTitle(title);

        // The vibration starts now, at build time, not when the notification is posted: after a
        // 100 ms delay, six 1500 ms buzzes separated by 2500 ms pauses, played once (repeat -1).
        if (repeated) {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring"));
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(new long[]{100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500}, -1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_ALARM);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from O. A null channel leaves none set.
            // from O the channel rings, not the notification: a ringing one goes on the ringing channel
            if (channel != null) mBuilder.setChannelId(repeated ? "NOTIFICATION_CHANNEL_ID_RING" : channel);
        }

        // Extras are copied as string extras onto an intent with no action or data; with null
        // extras the intent carries none.
        Intent resultIntent = new Intent();
        if (extras != null) this.addExtras(resultIntent, extras);

        resultIntent.setClass(context, T);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification for the same target
        // class share one PendingIntent, so the newest extras replace earlier ones. FLAG_IMMUTABLE
        // stops the sender from filling in that intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    public boolean isEnabled() {
        return false;
    }
    public IntentData parseIntent(Intent intent) {
        return null;
    }

    public void updateLocation(Location location) {

        if (locationTracker == null) {
            locationTracker = new GeofenceHandler();
        }

        locationTracker.handleLocation(location);
    }

    /**
     * Only a successful task's result is passed on; getLastLocation can succeed with a null result
     * when the device has no last location, and that null still reaches updateLocation.
     */
    private void handleLocationTask(Task task, Task completedTask) {
        if (task.isSuccessful()) {
            Location location = (Location) task.getResult();
            updateLocation(location);
        }
    }

    public void requestLocationUpdates() {

        if (locationTracker == null) {
            locationTracker = new GeofenceHandler();
        }


        // Asks once for the last known location instead of subscribing to updates; the result
        // arrives later on the listener. A NoSuchMethodError from a location library without this
        // call is swallowed, so no location is delivered.
        try {
            Task t = LocationServices.getFusedLocationProviderClient(SdkCore.appContext).getLastLocation();
            t.addOnCompleteListener(completedTask -> {
                handleLocationTask(t, completedTask);
            });
        }
        catch (NoSuchMethodError ignored) {
        }

    }

    public void trackScreen(String name) {
        SdkCore.trackScreenView(name);
    }

    /**
     * Registers the device for push only with a token, a loaded config, a logged-in user and
     * outside the SDK runtime. A missing user logs info and returns; any other missing condition
     * logs an error and returns.
     */
    public void registerDeviceInfoForPush() {

        // The token can be null before Firebase has generated one, which skips registration.
        final String token = FirebaseInstanceId.getInstance().getToken();

        TdLog.logInfo(this, "registerDeviceInfoForPush, is sdk: "+SdkUtils.isSdkRuntime()+" ,has token: "+(token != null));
        if (token != null && SdkCore.config != null && !SdkUtils.isSdkRuntime()) {
            // register as push receiver on backend
            if (SdkCore.currentUser == null) {
                TdLog.logInfo(this, "registerDeviceInfoForPush, exiting: no logged in user");
                return;
            }

            // The POST runs on its own named thread so the caller is not blocked; its result is
            // only logged, with no retry.
            Thread registerPushThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("FirebaseToken", token);
                    // The first element of makeApiCall's result decides whether success or failure
                    // is logged.
                    if (SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "/push/register", params, false).first) {
                        TdLog.logInfo(this, "registerDeviceInfoForPush: device successfully registered");
                    }
                    else {
                        TdLog.logError(this, "registerDeviceInfoForPush: failed to register device");
                    }
                }
            }, "td__registerDeviceInfoForPush");
            registerPushThread.start();
        }
        else {
            TdLog.logError(this, "registerDeviceInfoForPush, exiting");
        }
    }

    public void onActivityAttached(MainActivity activity) {
    }

    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    public boolean shouldShowWarning() {
        return false;
    }

    /**
     * Formats with args in the device locale. The format is the string that SdkCore.extraParams
     * maps the key to, or the key itself when unmapped. With welcome mapped to "Hi %s" and arg
     * "Sam" it returns "Hi Sam". If loading leaves the map empty, every call loads it again.
     */
    public String getLocalizedString(String key, Object... args) {
        // the bundled strings of the device language, until the first lookup none are loaded
        if (SdkCore.extraParams.isEmpty()) Translations.loadTranslations();
        String replacementKey = SdkCore.extraParams.get(key);
        if (replacementKey != null) key = replacementKey;
        try {
            // A bad format, such as %d with a string argument, throws; the catch logs it and
            // returns the unformatted string.
            return String.format(SdkCore.appContext.getResources().getConfiguration().locale,key, args);
        }
        catch (Exception e) {
            TdLog.logError(this, "getLocalizedString error: "+e.getMessage()+", for string: "+key);
            return key;
        }
    }

    /**
     * Each key getter turns a null SdkManager value into an empty string, so these three never
     * return null.
     */
    public String getPrimaryKey() {
        return SdkManager.getApiKey() == null ? "" : SdkManager.getApiKey();
    }

    public String getSecondaryKey() {
        return SdkManager.getClientSecret() == null ? "" : SdkManager.getClientSecret();
    }

    public String getTertiaryKey() {
        return SdkManager.getClientId() == null ? "" : SdkManager.getClientId();
    }

    /**
     * Both AppsFlyer methods only log here; no event is sent anywhere.
     */
    public void trackAppsFlyerEvent(String name, String category, String label) {
        TdLog.logInfo(SdkCore.class, " App Flyer analytics event: " + name + ", category: " + category + ", label: " + label);
    }

    public void trackAppsFlyerValues(String name, Map<String, Object> valueMap) {
        String valuesString = String.valueOf(valueMap);
        TdLog.logInfo(SdkCore.class, " App Flyer analytics event: " + name + ", values: " + valuesString);
    }

    public void trackEventSimple(String name, String category, String label) {
        trackEvent(name, category, label, false);
    }

    /** Registers the device for push once a user has logged in. */
    public void onUserLoggedIn() {
        registerDeviceInfoForPush();
    }

    /** Registers the geofences again from the last known location, e.g. after a reboot. */
    public void restartGeofences() {
        requestLocationUpdates();
    }

    /** Reloads the translations of the device language into the localized strings. */
    public void refresh() {
        Translations.loadTranslations();
    }

    public String getSupportPhoneNumber() {
        return SdkCore.appContext.getString(R.string.support_phone_number);
    }

    public String getSupportEmail() {
        return SdkCore.appContext.getString(R.string.support_email);
    }

    /** The sender name put before "Auto Response" on automatic replies: the app's name. */
    public String autoResponsePrefix() {
        return SdkCore.appContext.getApplicationInfo().loadLabel(SdkCore.appContext.getPackageManager()).toString();
    }

}
