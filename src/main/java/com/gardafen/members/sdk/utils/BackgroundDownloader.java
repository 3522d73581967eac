/*
 * Downloads startup data from the API on one background looper thread: customization settings,
 * initial screens, member-specific screens, and campaigns with their geofences and notifications.
 * Each public download method gets the cached handler and runs cheap checks on the caller's
 * thread. It then posts a Runnable that makes a blocking API call and applies or forwards the
 * result. The shared status field moves through AppStartupStatus values and is pushed to an
 * optional callback. refresh reruns the settings and initial-screen downloads with the listeners
 * kept from the last calls. A public static flag marks a campaign retrieval in progress.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import app.api.ApiClient;
import app.api.FieldsUpdateEvent;
import campaigns.Campaign;
import campaigns.CampaignNotification;
import campaigns.Geofence;
import com.gardafen.members.sdk.AppSdk;
import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;
import app.ui.ColorHelper;
import app.ui.ResultListener;
import app.ui.TdLog;
import app.res.BoolRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This service will
 * <ul>
 * <li>retrieve the data necessary to display the initial screens</li>
 * <li>the colors for the interface</li>
 * </ul>
 * <p>
 * The service creates a single thread upon starting, and runs operations on this single thread.
 */
public final class BackgroundDownloader extends HandlerThread {

    /**
     * Receives every status change through notifyStatus, on whichever thread made the change: the
     * worker thread for downloads, the caller's thread for no-connection results and setStatus.
     * When null, changes go unreported.
     */
    private ResultListener statusCallback;
    private BaseActivity application;
    /**
     * Starts at NOT_READY; refresh only acts once this is NO_CONNECTION or ERROR.
     */
    private AppStartupStatus status = AppStartupStatus.APP_STARTUP_STATUS_NOT_READY;
    /**
     * Kept so refresh can rerun downloadSettings with the same listener.
     */
    private SettingsListener settingsListener;
    /**
     * Kept so refresh can rerun downloadInitialScreens with the same listener.
     */
    private ScreensListener initialScreensListener;
    /**
     * Created lazily from this thread's looper and cached by getHandler, so all posted work runs
     * serially in posting order.
     */
    private          Handler       handler;
    /**
     * Set to true once a current user is found in retrieveGeofences. Set back to false when the
     * campaigns request ends in full success, an unexpected body, a failed call or a
     * JSONException.
     */
    public static boolean retrievingGeofences = false;

    /**
     * Create a downloader running on its own thread, and prepare the handler used to schedule the downloads.
     *
     * @param application the application used for connectivity checks, resources and screen data
     */
    public BackgroundDownloader(BaseActivity application) {
        super("td__background_downloader", 1);

        this.application = application;
        // The thread must be started before getHandler, because getLooper returns null for a
        // thread that is not alive.
        start();
        // Called only to create and cache the handler; the return value is not needed here.
        getHandler();
    }

    /**
     * Using a handler for job scheduling, so the download runnables run on this non-ui thread.
     *
     * @return the handler, or null if the looper isn't available
     */
    private Handler getHandler() {

        if (handler != null) {
            return handler;
        }

        // HandlerThread.getLooper blocks until the looper of the started thread is prepared, and
        // returns null if the thread is not alive.
        Looper looper = getLooper();

        if (looper != null) {
            handler = new Handler(looper);
            return handler;
        }

        return null;
    }

    /**
     * Apply the color settings to the application, based on the values that were retrieved from the API.
     * @param settings the data retrieved from the API
     */
    private void applyColors(final JSONObject settings) {

        // A response without a "colors" object leaves every color in SdkCore unchanged.
        JSONObject colors = settings.optJSONObject("colors");

        TdLog.logInfo(this, "retrieved settings colors: " + colors);

        if (colors == null) {
            return;
        }

        // -2 is passed as the fallback and then compared, so each SdkCore color is only
        // overwritten when parseHexColor returns something other than that fallback. Each JSON key
        // maps to one SdkCore field.
        int errorColor = ColorHelper.parseHexColor(colors.optString("error_text_color"), -2);
        if (errorColor != -2) {
            SdkCore.errorTextColor = errorColor;
        }

        int readPermissionColor = ColorHelper.parseHexColor(colors.optString("error_color"), -2);
        if (readPermissionColor != -2) {
            SdkCore.errorColor = readPermissionColor;
        }

        int clearButtonColor = ColorHelper.parseHexColor(colors.optString("secondary_color"), -2);
        if (clearButtonColor != -2) {
            SdkCore.secondaryColor = clearButtonColor;
        }

        int optsColorCode = ColorHelper.parseHexColor(colors.optString("tertiary_color"), -2);
        if (optsColorCode != -2) {
            SdkCore.tertiaryColor = optsColorCode;
        }

        int colorPrimary = ColorHelper.parseHexColor(colors.optString("primary_color"), -2);
        if (colorPrimary != -2) {
            SdkCore.primaryColor = colorPrimary;
        }
    }

    /**
     * Apply the translations contained in the settings.
     *
     * @param settings the settings JSONObject received from the API
     */
    private void applyTranslations(final JSONObject settings) {
        // Without a "translations" object, the current translations stay as they are.
        JSONObject translations = settings.optJSONObject("translations");

        if (translations == null) {
            return;
        }

        try {
            Translations.applyTranslations(translations);
        }
        catch (JSONException e) {
            // A parse failure is only logged, so downloadSettings still reports RETRIEVED_SETTINGS
            // and calls its listener.
            TdLog.logInfo(this, "error parsing translations: " + e.getMessage());
        }
    }

    /**
     * Runs the callback synchronously on the current thread with the current status.
     */
    private void notifyStatus() {
        if (statusCallback != null) {
            statusCallback.onResult(status);
        }
    }

    /**
     * Download and handle data for:
     * <ul>
     * <li>initial screens</li>
     * </ul>
     *
     * @param listener screen data listener
     */
    public void downloadInitialScreens(final ScreensListener listener) {
        // Stored before the checks below, so refresh can reuse it even when this call returns
        // early.
        initialScreensListener = listener;
        Handler handler = getHandler();

        // Without a handler or application, nothing is scheduled and the status stays as it was.
        if (handler == null || application == null) {
            return;
        }

        // check there is data connection
        if (!SdkUtils.isNetworkConnected(application)) {
            status = AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            notifyStatus();
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Blocking call on the worker thread; first is the success flag and second is the
                // response body.
                Pair<Boolean, ?> response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "screens/background_download", null, false);

                if (response.first) {
                    // The retrieval time is saved before the listener runs.
                    SdkCore.putPrefLong("pref_last_screens_retrieval", System.currentTimeMillis());
                    FieldsUpdateEvent fieldsUpdateEvent = new FieldsUpdateEvent(application, (JSONObject) response.second);
                    // The listener runs on the worker thread, and READY is reported only after it
                    // returns.
                    listener.onScreensReceived(fieldsUpdateEvent);
                    // Runnables run in posting order on one thread. In refresh, the settings
                    // runnable therefore finishes before this one, and the final status comes from
                    // the screens result.
                    status = AppStartupStatus.APP_STARTUP_STATUS_READY;
                    notifyStatus();
                    TdLog.logInfo(this, " successfully received initial screens");
                }
                else {
                    // ERROR makes refresh rerun both startup downloads.
                    status = AppStartupStatus.APP_STARTUP_STATUS_ERROR;
                    notifyStatus();
                    TdLog.logError(this, " error retrieving initial screens");
                }
            }
        });
    }

    /**
     * Download and handle data for:
     * <ul>
     * <li>member specific logged in screens</li>
     * </ul>
     *
     * @param listener screen data listener
     */
    public void downloadLoggedInScreens(final ScreensListener listener) {
        // Unlike the startup downloads, this one neither checks connectivity nor changes the
        // status.
        Handler handler = getHandler();

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The user is read when the Runnable runs, not when it is posted. Without a user,
                // nothing is requested.
                User profile = SdkCore.currentUser;

                if (profile == null) {
                    return;
                }

                String memberId = profile.getMemberID();

                // A null or empty member id is reported to the session listener as a NETWORK
                // event, and no request is made.
                if (memberId == null || memberId.isEmpty()) {

                    AppSdk listener = SdkCore.sessionListener;

                    if (listener != null) {
                        listener.onEvent(EventCategory.NETWORK, "logged-in background download: no member_id");
                    }

                    return;
                }

                HashMap<String, Object> params = new HashMap<>();
                // The demo flag is sent only when the demo_mode_disabled resource is false and the
                // "demo_mode_enabled" preference is true.
                if (!application.getResources().getBoolean(BoolRes.demo_mode_disabled) && SdkCore.getPrefBoolean("demo_mode_enabled", false)) {
                    params.put("demo_mode_enabled", "1");
                }
                params.put("logged_in_member_id", memberId);
                Pair<Boolean, ?> response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "screens/logged_in_background_download", params, false);

                if (response.first) {
                    // Uses a different preference key from the initial-screen retrieval time.
                    SdkCore.putPrefLong("pref_last_screens_logged_in__retrieval", System.currentTimeMillis());
                    FieldsUpdateEvent fieldsUpdateEvent = new FieldsUpdateEvent(application, (JSONObject) response.second);
                    listener.onScreensReceived(fieldsUpdateEvent);
                    TdLog.logInfo(this, " successfully received initial logged in screens");
                }
                else {
                    // Failure is only logged; no status change and no listener call.
                    TdLog.logError(this, "Failed to get logged in screens");
                }
            }
        });
    }

    /**
     * Download the campaigns of the logged in member, fetch the geofences of updated campaigns
     * and store them together with the campaign notifications.
     */
    public void retrieveGeofences() {

        Handler handler = getHandler();

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                User profile = SdkCore.currentUser;

                // Returns before the flag is set, so a missing user leaves retrievingGeofences
                // untouched.
                if (profile == null) {
                    return;
                }

                String memberId = profile.getMemberID();

                retrievingGeofences = true;

                HashMap<String, Object> params = new HashMap<>();

                params.put("logged_in_member_id", memberId);

                Pair<Boolean, ?> response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "campaigns", params, false);

                if (response.first) {
                    // A successful call whose body is not a JSONObject is logged, and no campaign
                    // is changed or removed.
                    if (response.second instanceof JSONObject) {
                        try {
                            JSONObject responseJSON          = (JSONObject) response.second;
                            // A missing "campaigns" array throws JSONException, skipping every
                            // save and the removal step below.
                            JSONArray  campaigns             = responseJSON.getJSONArray("campaigns");
                            // Collects the name of every campaign in the response, whether or not
                            // it is saved below.
                            ArrayList<String>  fetchedCampaigns = new ArrayList<>();

                            TdLog.logInfo(this, "retrieveGeofences, campaigns available: " + campaigns.length());

                            for (int i = 0; i < campaigns.length(); i++) {

                                Campaign campaign = new Campaign();
                                JSONObject campaignData = campaigns.getJSONObject(i);

                                campaign.name = campaignData.optString("name");
                                // optLong yields 0 and optDouble yields NaN when the key is
                                // missing.
                                campaign.updatedDate = campaignData.optLong("updated_date");
                                campaign.radius = campaignData.optDouble("radius");

                                TdLog.logInfo(this, "retrieveGeofences, fetched campaign: " + campaign.name + ", updated: " + campaign.updatedDate);

                                // A campaign with no stored copy is always treated as updated.
                                boolean      updateCampaign   = true;
                                boolean      updateGeofences  = false;
                                Campaign existingCampaign = SdkCore.sdkHelper.getCampaign(campaign.name);

                                if (existingCampaign != null) {
                                    TdLog.logInfo(this, "retrieveGeofences, retrieved existing campaign: " + campaign.name + ", geofences: " + existingCampaign.geofences.size() + ", notifications: " + existingCampaign.notifications.size());
                                    // Example: updatedDate 2000 with lastFetchedDate 1500 gives
                                    // diff 500, so it updates. updatedDate 1000 gives -500, so it
                                    // does not. Equal values give 0, which updates.
                                    long diff = campaign.updatedDate - existingCampaign.lastFetchedDate;
                                    updateCampaign = (diff >= 0);
                                }

                                // check to see if this is an upgrade
                                if (!SdkUtils.isSdkRuntime()) {
                                    int upgradedFrom = com.activeandroid.DatabaseHelper.upgradedFrom;
                                    // Example: upgradedFrom 3 forces an update of every campaign.
                                    // Both -1 and 5 leave the date comparison in charge.
                                    if (upgradedFrom != -1 && upgradedFrom < 5) {
                                        updateCampaign = true;
                                    }
                                }
                                else {
                                    // In the SDK runtime, every campaign is refetched whatever its
                                    // dates.
                                    updateCampaign = true;
                                }

                                // updateCampaign can only be false after the existingCampaign
                                // branch above, so existingCampaign is non-null here.
                                if (updateCampaign == false) {
                                    campaign.lastFetchedDate = existingCampaign.lastFetchedDate;
                                    updateGeofences = false;
                                }

                                // request geofence data, only if campaign has been updated
                                if (updateCampaign) {
                                    HashMap<String, Object> geofenceParams = new HashMap<>();
                                    geofenceParams.put("campaign", campaign.name);
                                    // One extra blocking request per updated campaign, made one
                                    // after another on this thread.
                                    Pair<Boolean, ?> geofenceResponse = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "geofences", geofenceParams, false);
                                    // A failed or non-object geofence response leaves
                                    // updateGeofences false, so a stored copy keeps its geofences
                                    // and only its notifications change.
                                    if (geofenceResponse.first && geofenceResponse.second instanceof JSONObject) {
                                        try {
                                            JSONArray geofences = ((JSONObject) geofenceResponse.second).optJSONArray("geofences");
                                            // A missing or empty geofences array also leaves
                                            // updateGeofences false and lastFetchedDate unset.
                                            if (geofences != null && geofences.length() > 0) {
                                                campaign.geofences.clear();
                                                // This time becomes the stored lastFetchedDate,
                                                // which the next run compares against updated_date.
                                                campaign.lastFetchedDate = System.currentTimeMillis();
                                                for (int j = 0; j < geofences.length(); j++) {
                                                    JSONObject geofenceData = geofences.getJSONObject(j);
                                                    // The short keys "t", "l", "n" and "r" supply type,
                                                    // latitude, longitude and radius.
                                                    String type = geofenceData.optString("t");
                                                    double lat = geofenceData.optDouble("l");
                                                    double lon = geofenceData.optDouble("n");
                                                    double radius = geofenceData.optDouble("r");
                                                    Geofence geofence = new Geofence(campaign, type, lat, lon, radius);
                                                    campaign.geofences.add(geofence);
                                                    updateGeofences = true;
                                                }
                                            }
                                        }
                                        catch (Exception e) {
                                            TdLog.logError(this, "retrieveGeofences error parsing geofence data for campaign : " + campaign.name);
                                        }
                                    }
                                }

                                List<CampaignNotification> notifications = new ArrayList<>();
                                // getJSONArray throws when "notifications" is missing. That aborts
                                // the loop, leaving earlier campaigns saved but skipping the
                                // removal step.
                                JSONArray                  someNotes     = campaignData.getJSONArray("notifications");

                                for (int k = 0; k < someNotes.length(); k++) {
                                    JSONObject note        = someNotes.getJSONObject(k);
                                    String     name        = note.optString("name");
                                    String     title       = note.optString("title");
                                    String     message     = note.optString("message");
                                    String     type        = note.optString("type");
                                    // Missing integer fields become 0 through optInt.
                                    int        delay       = note.optInt("delay");
                                    int        week_limit  = note.optInt("week_limit");
                                    int        repeatDelay = note.optInt("minimum_repeat_delay");
                                    String     titleDynamic   = note.optString("title_dynamic");
                                    String     messageDynamic = note.optString("message_dynamic");

                                    CampaignNotification notification = new CampaignNotification(campaign, name, title,
                                            message, type, delay, week_limit, repeatDelay, titleDynamic, messageDynamic);
                                    JSONObject actionJSON = note.optJSONObject("action");
                                    if (actionJSON != null) {
                                        notification.action = ActionParser.parseAction(actionJSON);
                                        // Links the parsed action back to its notification.
                                        notification.action.notification = notification;
                                    }
                                    notifications.add(notification);
                                }

                                // Full replacement happens only when the campaign was updated and
                                // at least one geofence arrived: the old copy is deleted, then the
                                // new one is saved with its notifications.
                                if (updateCampaign && updateGeofences) {
                                    // delete existing data for this campaign
                                    if (existingCampaign != null) {
                                        SdkCore.sdkHelper.deleteCampaign(existingCampaign);
                                    }
                                    campaign.notifications = notifications;
                                    SdkCore.sdkHelper.saveCampaign(campaign);
                                }
                                else if (existingCampaign != null) {
                                    // only update existing notifications
                                    existingCampaign.updatedDate = campaign.updatedDate;
                                    // The stored campaign keeps its geofences; only updatedDate
                                    // and the notifications are replaced.
                                    SdkCore.sdkHelper.updateNotifications(existingCampaign, notifications);
                                }

                                fetchedCampaigns.add(campaign.name);
                            }

                            // Passes every campaign name from the response, including unsaved
                            // ones, so removal is decided only by name.
                            SdkCore.sdkHelper.removeCampaignsExcept(fetchedCampaigns);
                            retrievingGeofences = false;

                            AppSdk sessionListener = SdkCore.sessionListener;
                            if (sessionListener != null) {
                                // Location updates are requested only after a full pass over all
                                // campaigns.
                                sessionListener.requestLocationUpdates();
                            }
                        }
                        catch (JSONException e) {
                            retrievingGeofences = false;
                            TdLog.logError(this, "retrieveGeofences error fetching data " + e.getMessage());
                        }
                    }
                    else {
                        retrievingGeofences = false;
                        TdLog.logError(this, "retrieveGeofences unexpected response");
                    }
                }
                else {
                    retrievingGeofences = false;
                    TdLog.logError(this, "retrieveGeofences error fetching data ");
                }
            }
        });
    }

    /**
     * Download and handle data for:
     * <ul>
     * <li>settings for customization</li>
     * </ul>
     *
     * @param listener settings data listener
     */
    public void downloadSettings(final SettingsListener listener) {
        // Stored before the checks below, so refresh can reuse it even when this call returns
        // early.
        settingsListener = listener;
        Handler handler = getHandler();

        if (handler == null || application == null) {
            return;
        }

        // check there is data connection
        if (!SdkUtils.isNetworkConnected(application)) {
            // With no connection, nothing is posted and refresh can retry.
            status = AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            notifyStatus();
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // IN_PROGRESS is reported from the worker thread. Only the settings download
                // reports it.
                status = AppStartupStatus.APP_STARTUP_STATUS_IN_PROGRESS;
                notifyStatus();
                Pair<Boolean, ?> response = SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "settings", null, false);

                // Unlike the screen downloads, this requires the body to be a JSONObject before
                // using it.
                if (response.first && response.second instanceof JSONObject) {
                    TdLog.logInfo(this, "successfully retrieved settings");
                    JSONObject settings = (JSONObject) response.second;
                    // Colors and translations are applied before RETRIEVED_SETTINGS is reported
                    // and before the listener runs, so both see the new values.
                    applyColors(settings);
                    applyTranslations(settings);
                    status = AppStartupStatus.APP_STARTUP_STATUS_RETRIEVED_SETTINGS;
                    notifyStatus();

                    // A null listener is allowed here; the settings are still applied.
                    if (listener != null) {
                        listener.onSettingsReceived(settings);
                    }
                }
                else {
                    status = AppStartupStatus.APP_STARTUP_STATUS_ERROR;
                    notifyStatus();
                    TdLog.logError(this, "error retrieving settings");
                }
            }
        });
    }

    /**
     * Set the status directly and notify the status callback
     *
     * @param status the new status
     */
    public void setStatus(AppStartupStatus status) {
        // Lets outside code set any status, for example ERROR to make a later refresh rerun the
        // downloads.
        this.status = status;
        notifyStatus();
    }

    /**
     * Runs the startup downloads again, with the listeners given last, when they ended without a
     * connection or with an error.
     */
    public void refresh() {
        // Any other status, including IN_PROGRESS and READY, makes this a no-op.
        if (status == AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION || status == AppStartupStatus.APP_STARTUP_STATUS_ERROR) {
            // Settings are posted first, so they are applied before the screens runnable runs.
            downloadSettings(settingsListener);
            downloadInitialScreens(initialScreensListener);
        }
    }

    /**
     * @param statusCallback the status callback that listens for status changes
     */
    public void setStatusCallback(ResultListener statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * A successful startup reports IN_PROGRESS, then RETRIEVED_SETTINGS, then READY. NO_CONNECTION
     * and ERROR are the states refresh retries from.
     */
    public enum AppStartupStatus {
        APP_STARTUP_STATUS_NOT_READY,
        APP_STARTUP_STATUS_IN_PROGRESS,
        APP_STARTUP_STATUS_RETRIEVED_SETTINGS,
        APP_STARTUP_STATUS_READY,
        APP_STARTUP_STATUS_NO_CONNECTION,
        APP_STARTUP_STATUS_ERROR
    }

    /**
     * Called on the downloader's worker thread.
     */
    public interface ScreensListener {
        void onScreensReceived(FieldsUpdateEvent event);
    }

    /**
     * Called on the downloader's worker thread, after colors and translations have been applied.
     */
    public interface SettingsListener {
        void onSettingsReceived(JSONObject settings);
    }
}
