/*
 * Turns location updates into a set of at most 20 Play services geofences around campaign
 * locations, working on its own looper thread. handleLocation posts each location to that thread
 * and drops it if it repeats the last coordinates, arrives within 10 minutes of the last processed
 * one, or is closer to it than trackedRadius. Otherwise it expands every campaign into one record
 * per notification and geofence, sorts the records, builds the geofence list and, once
 * ensureConnected reports a connected client, posts back to the same thread to start low-power
 * location updates (once) and register the list. In SDK runtime mode it also stores campaign and
 * notification JSON in preferences, which buildNotificationMap later reads to rebuild a
 * notification payload; otherwise it saves each geofence id as a GeofenceRecord, and
 * clearGeofences deletes the stored records and removes their ids.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import campaigns.Campaign;
import campaigns.CampaignNotification;
import campaigns.Geofence;
import campaigns.GeofenceRecord;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.utils.LocationHelper;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;

import app.res.ScreenRegistry;
import app.ui.TdLog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class GeofenceHandler extends HandlerThread {

    /**
     * Created from this thread's looper; runnables posted to it run one at a time, in order, on
     * this thread.
     */
    private Handler workerHandler;

    /**
     * Non-null while location updates are requested; handleLocation uses it to request updates
     * only once, and removeLocationUpdates sets it back to null.
     */
    private LocationCallback locationCallback = null;

    /**
     * -1 until the first location passes the filters in handleLocation, then the wall-clock
     * milliseconds of the last processed location.
     */
    private long lastUpdateTime = -1;
    /**
     * Last location that passed the filters, not the last one received; dropped locations never
     * replace it.
     */
    private Location lastLocation;
    /**
     * Rebuilt from scratch on each processed location and handed to registerGeofences; it stops
     * growing at 20 entries.
     */
    private List<com.google.android.gms.location.Geofence> geofences = new ArrayList<>();
    /**
     * Distance in miles; -1 disables the travel filter. It is only ever raised, to the largest
     * distMiles among added geofences, so a later location must be at least that far from
     * lastLocation to be processed.
     */
    private float trackedRadius = -1;

    private GoogleApiClient apiClient;
    /**
     * Volatile so the connection listener, which runs on whichever thread the client delivers
     * callbacks on, sees the callback stored by the latest ensureConnected call.
     */
    private volatile GeofenceCallback pendingCallback;
    private PendingIntent pendingIntent;

    public GeofenceHandler() {
        super("td__geofence_handler", 1);
        start();

        // Create the worker handler
        getHandler();
    }

    private void removeLocationUpdates() {
        // Passes the same callback object that requestLocationUpdates registered; clearing the
        // field lets the next processed location request updates again.
        LocationServices.getFusedLocationProviderClient(SdkCore.appContext).removeLocationUpdates(locationCallback);
        locationCallback = null;
    }

    /**
     * Returns null when either argument is null or the notification name is empty; otherwise
     * always returns a map, which may hold only "name" if a lookup fails. Example: notification
     * "n1" with titleDynamic "At {geofence_name}", messageDynamic "Hi", geofence "Mall" gives
     * title "At Mall" and message "Hi".
     */
    public static HashMap<String, Object> buildNotificationMap(Context context, String notification, String geofence) {
        if (geofence == null || notification == null) {
            return null;
        }
        if (notification.isEmpty()) {
            return null;
        }
        HashMap<String, Object> outputMap = new HashMap<>();

        SharedPreferences prefs = SdkUtils.getSdkPreferences(context);
        String campaignsJson = prefs.getString("gardafen_sdk_pref_geofence_campaigns", null);
        String notificationsJson = prefs.getString("gardafen_sdk_pref_geofence_notifications", null);

        HashMap<String, Object> notificationMap;

        try {
            JSONObject json = (new JSONObject(notificationsJson));
            // getJSONObject throws when the name is missing, so an unknown notification ends in
            // the catch below with no "notification" entry.
            JSONObject jsonNotification = json.getJSONObject(notification);

            if (jsonNotification != null) {
                Pair<String, String> messagePair = buildMessagePair(
                        jsonNotification.optString("title"),
                        jsonNotification.optString("message"),
                        jsonNotification.optString("titleDynamic"),
                        jsonNotification.optString("messageDynamic"),
                        geofence
                );

                notificationMap = new HashMap<>();
                notificationMap.put("title", messagePair.first);
                notificationMap.put("message", messagePair.second);
                notificationMap.put("name", jsonNotification.optString("name"));
                notificationMap.put("type", jsonNotification.optString("type"));
                notificationMap.put("delay", jsonNotification.optInt("delay"));
                notificationMap.put("weekLimit", jsonNotification.optInt("weekLimit"));
                notificationMap.put("minimumRepeatDelay", jsonNotification.optInt("minimumRepeatDelay"));
                outputMap.put("notification", notificationMap);

                // A campaign entry is added only when the notification names one; it is looked up
                // in the separate campaigns JSON that handleLocation stores, and "updatedDate" is
                // set only when that entry has "updated".
                String campaignName = jsonNotification.optString("campaign_name");
                if (!campaignName.isEmpty()) {
                    HashMap<String, Object> campaign = new HashMap<>();
                    campaign.put("name", campaignName);
                    // If the campaign name is missing from the campaigns JSON, getJSONObject
                    // throws here, so "notification" is kept but "campaign" is never put.
                    JSONObject jsonCampaign = (new JSONObject(campaignsJson)).getJSONObject(campaignName);
                    if (jsonCampaign != null) {
                        if (jsonCampaign.has("updated")) {
                            campaign.put("updatedDate", jsonCampaign.optLong("updated"));
                        }
                    }
                    outputMap.put("campaign", campaign);
                }
            }

        } catch (Exception e) {
            // Errors are only logged; the caller still gets whatever entries were put before the
            // failure.
            TdLog.logInfo(GeofenceHandler.class, "error processing: " + e.getMessage());
        }

        if (!geofence.isEmpty()) {
            // The geofence name is added even after an error, as long as it is not empty.
            outputMap.put("name", geofence);
        }
        return outputMap;
    }

    private static final int LOCATION_REQUEST_INTERVAL = 900000; // milliseconds (15 minutes)
    private static final int LOCATION_REQUEST_FASTEST_INTERVAL = 300000; // milliseconds (5 minutes)

    /**
     * Receives the connected client, either directly on the caller's thread from ensureConnected
     * or later from the connection listener.
     */
    public interface GeofenceCallback {
        void onReady(GoogleApiClient googleApiClient);
    }

    /**
     * FLAG_MUTABLE lets location services add the transition details to the intent it sends to
     * GeofenceTransitionsIntentService; request code 0 with FLAG_UPDATE_CURRENT keeps one
     * PendingIntent identity for every registration.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(SdkCore.appContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(SdkCore.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private GeofencingRequest buildGeofencingRequest() {
        // Returning null makes registerGeofences skip the call when no geofences were built.
        if (geofences.size() == 0) {
            return null;
        }
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        builder.setInitialTrigger(1);

        // Add the geofences to be monitored.
        builder.addGeofences(geofences);

        // Return the built request.
        return builder.build();
    }

    /**
     * Returns null only when getLooper() returns null, which happens before the thread starts or
     * after it quits; handleLocation then drops the location.
     */
    private Handler getHandler() {
        if (workerHandler != null) {
            return workerHandler;
        }
        Looper looper = getLooper();
        if (looper != null) {
            workerHandler = new Handler(looper);
            return workerHandler;
        }
        return null;
    }

    /**
     * The dynamic texts are used only when dynamic title, dynamic message and geofence name are
     * all non-empty; each "{geofence_name}" is replaced. Example: ("Sale", "Visit us", "At
     * {geofence_name}", "{geofence_name} deal", "Mall") gives ("At Mall", "Mall deal"); with an
     * empty geofence name it gives ("Sale", "Visit us"). No argument may be null.
     */
    public static Pair<String, String> buildMessagePair(String inputTitle, String inputMessage,
                                                    String inputTitleDynamic, String inputMessageDynamic,
                                                    String geofenceName) {
        String title = inputTitle;
        String message = inputMessage;

        if (!inputTitleDynamic.isEmpty() && !inputMessageDynamic.isEmpty() && !geofenceName.isEmpty()) {
            title = inputTitleDynamic.replace("{geofence_name}", geofenceName);
            message = inputMessageDynamic.replace("{geofence_name}", geofenceName);
        }
        return new Pair<>(title, message);
    }

    // Maps a notification type to a transition type: dwell = 4, exit = 2, anything else = 1.
    private int toTransitionType(String name) {
        // A null name throws NullPointerException from the string switch, which the catch in
        // handleLocation logs.
        switch (name) {
            case "dwell":
                return 4;
            case "exit":
                return 2;
        }
        return 1;
    }

    /**
     * Registers geofences at the registered locations.
     */
    private void registerGeofences() {
        GeofencingRequest request = buildGeofencingRequest();
        if(request == null){
            return;
        }

        PendingIntent pendingIntent = getPendingIntent();

        // Each call adds the whole current list with the shared PendingIntent; geofences with a
        // request id that is already registered replace the earlier ones.
        LocationServices.getGeofencingClient(SdkCore.appContext).addGeofences(request, pendingIntent);
    }

    private void requestLocationUpdates() {

        // Create the location request
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
        locationRequest.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL);
        // No-power priority only delivers locations that other apps cause to be computed, at most
        // every 5 minutes and nominally every 15.
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        // Only the first location of a batch is passed on; null results and empty batches are
        // ignored.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    if (locationResult.getLocations().size() == 0) {
                        return;
                    }
                    handleLocation(locationResult.getLocations().get(0));
                }
            }
        };

        // With a null looper, callbacks go to the calling thread's looper; this runs from a
        // runnable posted to workerHandler, so that is this thread.
        LocationServices.getFusedLocationProviderClient(SdkCore.appContext).requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Waits for a connected client, then works on a new thread: stops location updates, deletes
     * every stored GeofenceRecord and removes those request ids from location services.
     * lastLocation, lastUpdateTime, trackedRadius and the geofences list are left unchanged.
     */
    public void clearGeofences() {
        ensureConnected(new GeofenceCallback() {
            @Override
            public void onReady(GoogleApiClient googleApiClient) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (locationCallback != null) {
                            removeLocationUpdates();
                        }
                        ScreenRegistry sdkHelper = SdkCore.sdkHelper;
                        if (sdkHelper == null) {
                            return;
                        }
                        List<GeofenceRecord> rules = sdkHelper.getRules();
                        if (rules == null) {
                            return;
                        }
                        if (rules.size() == 0) {
                            return;
                        }
                        // Each record's request id is collected and the record deleted in the same
                        // pass; a null or empty rule list means nothing is removed.
                        List<String> geofenceIds = new ArrayList<>();
                        for (GeofenceRecord record : rules) {
                            geofenceIds.add(record.requestId);
                            record.delete();
                        }
                        LocationServices.getGeofencingClient(SdkCore.appContext).removeGeofences(geofenceIds);
                        TdLog.logInfo(this, "clearGeofences: removed: " + geofenceIds.size() + " geofences");
                    }
                }).start();
            }
        });
    }

    /**
     * Returns silently without fine location permission or an app context. The connection listener
     * runs the callback from the most recent call on each connect.
     */
    public void ensureConnected(final GeofenceCallback callback) {
        // Without fine location permission nothing happens and the callback is dropped.
        if (!LocationHelper.hasFineLocationPermission(SdkCore.appContext)) {
            return;
        }
        // Stored before connecting so the connection listener can run it; a second call made
        // before the connection completes replaces the first, and only the latest callback runs.
        pendingCallback = callback;
        // The client is built once and reused; if no app context exists yet, nothing is built and
        // the callback waits until a later call.
        if (apiClient == null) {
            Context context = SdkCore.appContext;
            if(context != null) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                TdLog.logInfo(this, "Google Api Client connected! ");
                                // Runs on every connection, including reconnects, with whatever
                                // callback is stored at that moment.
                                pendingCallback.onReady(apiClient);
                            }

                            @Override
                            public void onConnectionSuspended(int reason) {
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult errorMessage) {
                                // Failures are only logged; the stored callback does not run for
                                // that attempt.
                                TdLog.logError(this, "failed to connect Google Api Client: " + errorMessage);
                            }
                        })
                        .addApi(LocationServices.API)
                        .build();

                apiClient.connect();
            }
        } else {
            // When already connected, the callback runs at once on the caller's thread; otherwise
            // reconnect() starts a connection and onConnected runs it later.
            if (apiClient.isConnected()) {
                callback.onReady(apiClient);
            } else {
                apiClient.reconnect();
            }
        }
    }

    /**
     * Entry point for both the location callback and other callers; null locations and a missing
     * handler are dropped before anything is posted.
     */
    public void handleLocation(final Location location) {
        Handler handler = getHandler();
        if (handler == null) {
            return;
        }
        if (location == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (SdkCore.appContext == null) {
                    return;
                }

                // Locations that arrive while BackgroundDownloader has geofence retrieval in
                // progress are dropped, not queued.
                if (BackgroundDownloader.retrievingGeofences) {
                    return;
                }

                if (lastLocation != null) {
                    // Exact coordinate equality counts as no movement.
                    if ((location.getLatitude() == lastLocation.getLatitude()) && (location.getLongitude() == lastLocation.getLongitude())) {
                        // redundant location, no change
                        return;
                    }
                }

                TdLog.logInfo(this, "GeofenceHandler: received location update " + location + ", last known location: " + lastLocation);

                // Example: 9.5 minutes since the last processed location means the location is
                // dropped; a dropped location does not update lastLocation, so the next check
                // still compares against the older one.
                if (lastUpdateTime != -1) {
                    float elapsedMinutes = ((float) (System.currentTimeMillis() - lastUpdateTime)) / 60000f;
                    TdLog.logInfo(this, "GeofenceHandler: " + elapsedMinutes + " elapsed from last location update");
                    if (elapsedMinutes < 10) {
                        // too soon after the last location update, no need to process location
                        return;
                    }
                }

                // Example: trackedRadius 2.5 miles and a move of 4000 m, which is 4000 ×
                // 0.0006213712 ≈ 2.49 miles, so the location is dropped.
                if (lastLocation != null && trackedRadius != -1) {
                    // see how far we've traveled since last location
                    float distance = lastLocation.distanceTo(location);
                    distance = metersToMiles(distance);
                    TdLog.logInfo(this, "GeofenceHandler: " + distance + " miles traveled from last location update, " +
                            "trackedRadius: " + trackedRadius);
                    if (distance < trackedRadius) {
                        // traveled less than tracked radius, no need to process location
                        return;
                    }
                }

                // Both values are updated before the work in the try block, so a failure below
                // still counts as a processed location for the next filters.
                lastUpdateTime = System.currentTimeMillis();

                lastLocation = location;

                try {

                    List<Campaign> campaigns = SdkCore.sdkHelper.getCampaigns();

                    List<Geofence> geofenceRecords = new ArrayList<>();
                    // One record per notification per geofence in each campaign: 2 notifications
                    // and 3 geofences give 6 records, each with that notification's transition
                    // type, delay and name.
                    for (Campaign campaign : campaigns) {
                        for (CampaignNotification notification : campaign.notifications) {
                            for (Geofence geofence : campaign.geofences) {
                                Geofence geofenceRecord = new Geofence();
                                geofenceRecord.latitude = geofence.latitude;
                                geofenceRecord.longitude = geofence.longitude;
                                geofenceRecord.transitionType = toTransitionType(notification.type);
                                geofenceRecord.delay = notification.delay;
                                geofenceRecord.notificationName = notification.name;
                                geofenceRecord.id = geofence.id;
                                geofenceRecord.radius = geofence.radius;
                                // A zero geofence radius falls back to the campaign radius.
                                if(geofenceRecord.radius == 0 || geofenceRecord.radius == Double.NaN) {
                                    geofenceRecord.radius = campaign.radius;
                                }
                                geofenceRecord.campaign = geofence.campaign;
                                geofenceRecord.name = geofence.name;
                                geofenceRecords.add(geofenceRecord);
                            }
                        }
                    }

                    // Cleared before rebuilding; if the try block fails after this line, the list
                    // stays empty or partial until the next processed location.
                    geofences.clear();

                    for (Geofence geofence : geofenceRecords) {
                        // Loop through all geofences and calculate distance from our current location,
                        // assign this calculated distance into the geofence record

                        Location geofenceLocation = new Location("");
                        geofenceLocation.setLatitude(geofence.latitude);
                        geofenceLocation.setLongitude(geofence.longitude);
                        float distance = location.distanceTo(geofenceLocation);
                        distance = metersToMiles(distance);   // convert meters to miles

                        geofence.distMiles = distance;
                    }

                    // Sort the geofence records
                    Collections.sort(geofenceRecords);

                    HashMap<String, Object> campaignsMap = new HashMap<>();
                    HashMap<String, Object> notificationsMap = new HashMap<>();

                    for (int i = 0; i < geofenceRecords.size(); i++) {
                        Geofence geofence = geofenceRecords.get(i);

                        // Radius is in meters; 100 is used when the record still has radius 0
                        // after the campaign fallback.
                        float radius = 100;
                        if (geofence.radius != 0) {
                            radius = (float) geofence.radius;
                        }

                        // US locale with at least four fraction digits is used only to format the
                        // distance in the log line.
                        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                        formatter.setMinimumFractionDigits(4);

                        TdLog.logInfo(this, "GeofenceHandler: adding geofence at distance: " + formatter.format(geofence.distMiles)
                                + ", coordinate: " + geofence.latitude + ", " + geofence.longitude +
                                ", id: " + geofence.id +
                                ", type: " + geofence.transitionType +
                                ", delay: " + geofence.delay + " minutes, radius: " + radius + " meters.");

                        // Example: notification "welcome" and id 42 give "welcome:42"; in runtime
                        // mode with name "Mall" it becomes "welcome:42:__Mall". Longer ids are cut
                        // to their first 100 characters.
                        String geofenceId = geofence.notificationName + ":" + geofence.id;

                        if(SdkUtils.isSdkRuntime()) {
                            geofenceId = geofenceId + ":__" + geofence.name;
                        }

                        if(geofenceId.length() > 100) {
                            geofenceId = geofenceId.substring(0, 100);
                        }

                        com.activeandroid.Model gfRecord = new GeofenceRecord(geofenceId);

                        if(!SdkUtils.isSdkRuntime()) {
                            // Outside runtime mode each request id is saved as a GeofenceRecord.
                            gfRecord.save();
                        } else {
                            // In runtime mode each campaign and notification is stored once per
                            // name, under the same keys that buildNotificationMap reads back from
                            // preferences; records without a campaign, or whose notification
                            // findNotification cannot resolve, add nothing.
                            if(geofence.campaign != null) {
                                if(!campaignsMap.containsKey(geofence.campaign.name)) {
                                    HashMap<String, Object> campaign = new HashMap<>();
                                    campaign.put("updated", geofence.campaign.updatedDate);
                                    campaignsMap.put(geofence.campaign.name, campaign);
                                }
                                CampaignNotification notification = SdkCore.sdkHelper.findNotification(geofence.notificationName);
                                if(notification != null) {
                                    if(!notificationsMap.containsKey(geofence.notificationName)) {
                                        HashMap<String, Object> notificationMap = new HashMap<>();
                                        notificationMap.put("name", notification.name);
                                        notificationMap.put("type", notification.type);
                                        notificationMap.put("title", notification.title);
                                        notificationMap.put("message", notification.message);
                                        notificationMap.put("delay", notification.delay);
                                        notificationMap.put("weekLimit", notification.weekLimit);
                                        notificationMap.put("minimumRepeatDelay", notification.minimumRepeatDelay);
                                        notificationMap.put("titleDynamic", notification.titleDynamic);
                                        notificationMap.put("messageDynamic", notification.messageDynamic);
                                        notificationMap.put("campaign_name", notification.campaign.name);
                                        notificationsMap.put(geofence.notificationName, notificationMap);
                                    }
                                }
                            }
                        }

                        geofences.add(new com.google.android.gms.location.Geofence.Builder()
                                        .setRequestId(geofenceId)
                                        .setCircularRegion(geofence.latitude, geofence.longitude, radius)
                                        .setExpirationDuration(-1L)
                                        .setTransitionTypes(geofence.transitionType)
                                        .setLoiteringDelay(geofence.delay * 60000).build()
                        );

                        // trackedRadius becomes the distance of the farthest geofence added, so
                        // the next location is processed only after moving at least that far.
                        if (geofence.distMiles > trackedRadius) {
                            trackedRadius = geofence.distMiles;
                        }

                        // limit geofences to maximum of 20
                        if (geofences.size() > 19) {
                            break;
                        }
                    }

                    if(SdkUtils.isSdkRuntime()) {
                        SharedPreferences prefs = SdkUtils.getSdkPreferences(SdkCore.appContext);
                        // Each preference is written only when its map is non-empty, so earlier
                        // JSON stays in place otherwise; commit() writes synchronously on this
                        // thread.
                        if(campaignsMap.size() > 0) {
                            prefs.edit().putString("gardafen_sdk_pref_geofence_campaigns", JsonUtils.wrapJson(campaignsMap).toString()).commit();
                        }

                        if(notificationsMap.size() > 0) {
                            prefs.edit().putString("gardafen_sdk_pref_geofence_notifications", JsonUtils.wrapJson(notificationsMap).toString()).commit();
                        }
                    }

                    ensureConnected(new GeofenceCallback() {
                        @Override
                        public void onReady(GoogleApiClient googleApiClient) {
                            // Posting back to this thread makes requestLocationUpdates and
                            // registerGeofences read locationCallback and geofences on the thread
                            // that builds them.
                            workerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-register new geofences
                                    if (locationCallback == null) {
                                        requestLocationUpdates();
                                    }
                                    registerGeofences();
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    // Any failure, including a missing helper or an unknown notification type, is
                    // only logged.
                    TdLog.logError(this, "GeofenceHandler :error adding geofences: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Example: 1609 meters × 0.0006213712 ≈ 1.0 mile.
     */
    private float metersToMiles(float distance){
        // Convert meters to miles (multiply by 0.0006213712)
        return distance * 0.0006213712F;
    }
}
