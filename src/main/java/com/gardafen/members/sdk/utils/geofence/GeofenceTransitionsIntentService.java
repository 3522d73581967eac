/*
 * Turns a geofence transition from Location Services into either an app-wide broadcast or a system
 * notification. onHandleIntent drives a fixed sequence. parseRequestId takes the request id from
 * the first triggering geofence, and processRequestId splits it into the instance fields. Outside
 * SDK runtime, isLimitReached and isWithinRepeatDelay check the campaign's stored trigger history.
 * Then either a payload is broadcast, or showNotification posts a notification and recordTrigger
 * appends to that history. The instance fields carry state between these steps and are rewritten
 * for each intent.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import campaigns.Campaign;
import campaigns.CampaignNotification;
import campaigns.Geofence;

import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.SdkManager;
import com.gardafen.members.sdk.utils.SdkUtils;

import app.geofence.GeofenceHandler;
import app.res.DrawableIds;
import app.res.ScreenRegistry;
import app.ui.TdLog;

import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form
 * of an Intent containing the transition type and geofence id(s) that triggered
 * the transition. Creates a notification as the output.
 */
public final class GeofenceTransitionsIntentService extends IntentService {
    /**
     * Fixed id passed to notify, so a new geofence notification replaces the one already shown
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set by parseRequestId and split by processRequestId into the name, region, text and campaign
     * fields below. Those fields describe only the intent currently being handled.
     */
    private String requestId = "";
    private String geofenceName = "";
    private String regionName = "";
    private String notificationTitle = "";
    private String notificationText = "";
    private Geofence geofenceRegion = null;
    private CampaignNotification pendingCampaign = null;

    /**
     * sets the name for this intent service
     */
    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    /**
     * Returns true to block the notification. It blocks when there is no campaign, when the number
     * of triggers in the last week has reached weekLimit, or when the repeat delay has not passed.
     * It returns false when the campaign has no stored triggers for cn.name.
     */
    private boolean isLimitReached(CampaignNotification cn, Geofence geofence) {
        if (cn == null || cn.campaign == null) {
            return true;
        }
        cn.campaign.setData(ScreenRegistry.unpackBundle(cn.campaign.dbData));
        HashMap<String, Object> campaignData = cn.campaign.getData();
        ArrayList<String> triggeredArray;
        // A map from notification name to a list of "time:latitude:longitude" strings, as written
        // by recordTrigger.
        Object tdata = campaignData.get("triggered_notifications");
        if (tdata instanceof HashMap) {
            Object campaignTriggers = ((HashMap)tdata).get(cn.name);
            if (campaignTriggers != null)  {
                triggeredArray = (ArrayList<String>) campaignTriggers;
                if (triggeredArray.size() > 0) {
                    long currentTime = System.currentTimeMillis();
                    for (int i = 0; i < triggeredArray.size(); i++) {
                        String stime = triggeredArray.get(i);
                        String[] values = stime.split(":");
                        long time = Long.parseLong(values[0]);
                        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week. Older entries are
                        // removed, and i-- revisits the index that the next entry shifted into.
                        if (currentTime - 7 * 24 * 60 * 60 * 1000 > time) {
                            triggeredArray.remove(i);
                            i--;
                        }
                    }
                    // Example: with weekLimit 3 and two entries left after pruning, 2 < 3, so the
                    // result depends on the repeat delay. With three entries left, the
                    // notification is blocked.
                    if (triggeredArray.size() < cn.weekLimit) {
                        return isWithinRepeatDelay(triggeredArray, cn.minimumRepeatDelay, geofence);
                    } else
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true while an earlier trigger at the same coordinates is younger than
     * minimumRepeatDelay seconds. A null geofence blocks, and a delay of 0 never blocks.
     */
    private boolean isWithinRepeatDelay(ArrayList<String> triggeredArray, int minimumRepeatDelay, Geofence geofence) {
        if (geofence == null) {
            return true;
        }
        if (minimumRepeatDelay == 0) {
            return false;
        }

        for(int i = 0; i < triggeredArray.size(); i++) {
            String sval = triggeredArray.get(i);
            String[] values = sval.split(":");

            // Index 0 is the timestamp and indexes 1 and 2 are the coordinates, so each entry
            // needs at least three colon-separated parts.
            double lat = Double.parseDouble(values[1]);
            double lon = Double.parseDouble(values[2]);
            // Exact double comparison, so only entries recorded for the very same coordinates
            // count toward the delay.
            if (lat == geofence.latitude && lon == geofence.longitude) {
                long triggeredTime = Long.parseLong(values[0]);
                long currentTime = System.currentTimeMillis();
                // Example: triggered 90,000 ms ago gives 90 s, and with minimumRepeatDelay 300, 90
                // < 300 blocks.
                long secondTime = (currentTime - triggeredTime) / 1000;
                if (secondTime < minimumRepeatDelay) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Posts the notification built from the fields set by processRequestId, then records the
     * trigger. Any exception is logged, and the trigger is then left unrecorded.
     */
    private void showNotification() {
        try {
            // Reaching here outside SDK runtime needs a non-null pendingCampaign, which
            // processRequestId sets only after finding geofenceRegion, so the region is present.
            String region = "<" + geofenceRegion.latitude + "," + geofenceRegion.longitude + ">";
            String pageLabel;
            // The screen label is tracked only when a session listener exists, e.g.
            // "notifications/geofence/promo<45.1,9.2>".
            if (SdkCore.sessionListener != null) {
                pageLabel = "notifications/geofence/" + geofenceName + region;
                SdkCore.sessionListener.trackScreen(pageLabel);
                SdkCore.dispatchPending();
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentText(notificationText);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_ALARM);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("NOTIFICATION_CHANNEL_ID_GENERAL");
            }

            Intent intent = new Intent();
            Context applicationContext = getApplicationContext();
            int initialState = AppMainActivity.INITIAL_STATE;
            intent.setClass(applicationContext, AppMainActivity.class);
            intent.putExtra("intent_geofence_notification_name", geofenceName);
            intent.putExtra("intent_geofence_label", region);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
            // always carry the latest geofence name and label.
            PendingIntent intent0 = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(intent0);

            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        
            // Runs only after notify returns, so history counts only notifications that were
            // actually posted.
            recordTrigger(pendingCampaign, geofenceRegion);
        } catch (Exception ex) {
            TdLog.logError(this,"error displaying notification: " + ex.getMessage());
        }
    }

    /**
     * Appends a "time:" plus geofence.toString() entry under cn.name in the campaign's
     * "triggered_notifications" map and persists it. It does nothing if any of the geofence,
     * campaign or SDK helper is missing.
     */
    private void recordTrigger(CampaignNotification cn, Geofence geofence) {
        if (geofence == null || cn == null || cn.campaign == null || SdkCore.sdkHelper == null) {
            return; 
        }

        long currentTime = System.currentTimeMillis();
        String triggerEntry = currentTime + ":" + geofence.toString();
        cn.campaign.setData(ScreenRegistry.unpackBundle(cn.campaign.dbData));
        HashMap<String, Object> campaignData = cn.campaign.getData();
        Object tdata = campaignData.get("triggered_notifications");
        // Three cases: the list exists and is appended to, the map exists without this name and
        // gets a new list, or no map exists and one is created with the list.
        if (tdata instanceof HashMap) {
            HashMap<String, ArrayList<String>> tmap = (HashMap<String, ArrayList<String>>)tdata;
            Object trdata = tmap.get(cn.name);
            if (trdata != null)  {
                ArrayList<String> triggeredArray = (ArrayList<String>)trdata;
                triggeredArray.add(triggerEntry);
                saveCampaignData(cn.campaign, campaignData);
            } else {
                ArrayList<String> triggeredArray = new ArrayList<>();
                triggeredArray.add(triggerEntry);
                tmap.put(cn.name, triggeredArray);
            
                saveCampaignData(cn.campaign, campaignData);
            }
        } else {
            ArrayList<String> triggeredArray = new ArrayList<>();
            triggeredArray.add(triggerEntry);
        
            HashMap<String, ArrayList<String>> tmap = new HashMap<>();
            tmap.put(cn.name, triggeredArray);
            campaignData.put("triggered_notifications", tmap);

            saveCampaignData(cn.campaign, campaignData);
        }
    }

    /**
     * Packs the whole map back into dbData and saves the campaign. Callers must have checked
     * SdkCore.sdkHelper for null.
     */
    private void saveCampaignData(Campaign campaign, HashMap<String, Object> map) {
        campaign.dbData = SdkCore.sdkHelper.packBundle(map);
        campaign.save();
    }

    /**
     * Extracts the request id by cutting the first geofence's toString() between "CIRCLE id:" and
     * " transitions:". The loop breaks after one element, so other triggering geofences are
     * ignored.
     */
    private void parseRequestId(List<com.google.android.gms.location.Geofence> triggeringGeofences) {
        for (com.google.android.gms.location.Geofence gfence : triggeringGeofences) {
            String stack = gfence.toString();
            int start = stack.indexOf("CIRCLE id:");
            int end = stack.indexOf(" transitions:");
            // 10 is the length of "CIRCLE id:", so the substring starts right after that marker.
            requestId = stack.substring(start + 10, end); // drop extra text
            break;
        }
    }

    /**
     * Clears the per-event fields, then fills them from requestId. It needs at least two
     * colon-separated parts, otherwise the fields stay empty and pendingCampaign stays null.
     */
    private void processRequestId() throws Exception {
        geofenceName = "";
        regionName = "";
        notificationTitle = "";
        notificationText = "";
        geofenceRegion = null;
        pendingCampaign = null;
        // Example: "promo:42" gives geofenceName "promo" and id "42".
        String[] schunks = requestId.split(":");
        if (schunks.length <= 1) return;

        String id = schunks[1];
        geofenceName = schunks[0];

        // With more than one colon, the region name comes from the third part minus its first two
        // characters, no geofence is looked up, and geofenceRegion stays null.
        if (SdkUtils.countOccurrences(requestId, ":") > 1) {
            regionName = schunks[2].substring(2);
        } else {
            // Region, campaign and message text are resolved only when the id matches a stored
            // geofence and the name is non-empty.
            geofenceRegion = SdkCore.sdkHelper.findGeofence(id);
            if (geofenceRegion != null) {
                if (geofenceName != null && !geofenceName.isEmpty()) {
                    regionName = geofenceRegion.name;
                    pendingCampaign = SdkCore.sdkHelper.findNotification(geofenceName);
                    if (pendingCampaign != null) {
                        Pair<String, String> data = GeofenceHandler.buildMessagePair(pendingCampaign.title, pendingCampaign.message, pendingCampaign.titleDynamic, pendingCampaign.messageDynamic, regionName);
                        notificationTitle = data.first;
                        notificationText = data.second;
                    }
                }
            }
        }
    }

    /**
     * Handles one transition. It stops on an event error, an empty request id or a parse
     * exception, and otherwise dispatches by runtime mode.
     */
    @Override protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            TdLog.logError(this,"error code: " + geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // get list of geofences triggered
        List<com.google.android.gms.location.Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // Must precede processRequestId, which reads the requestId written here.
        parseRequestId(triggeringGeofences);
        if (requestId.isEmpty()) {
            TdLog.logError(this, "error: No request ID");
            return;
        }
        try {
            processRequestId();
        } catch (Exception ex) {
            TdLog.logError(this, "error: processing Request ID: " + ex.getMessage());
            return;
        }
        boolean isSdkRuntime = SdkUtils.isSdkRuntime();

        TdLog.logInfo(this,"received "+triggeringGeofences.size()+" geofence events, transition type: " + geofenceTransition + ", notification: "+requestId);

        // The weekly limit and repeat delay apply only outside SDK runtime. A null campaign counts
        // as limit reached, so nothing is posted.
        if (!isSdkRuntime) {
            if (isLimitReached(pendingCampaign, geofenceRegion)) {
                TdLog.logWarning(this,"limit reached for geofence notification");
                return;
            }
        }
        
        // In SDK runtime the payload goes to the registered map callback and to a broadcast
        // restricted to this package by setPackage, and no notification is posted.
        if (isSdkRuntime) {
            HashMap<String, Object> map = GeofenceHandler.buildNotificationMap(getApplicationContext(), geofenceName, regionName);

            if (SdkManager.getMapCallback() != null) {
                SdkManager.getMapCallback().onResult(map);
            }

            Intent eventIntent = new Intent("gardafen.intent.action.GEOFENCE_EVENT");
            if (map != null) {
                eventIntent.putExtra("gardafen_intent_geofence_payload", map);
            }
            eventIntent.setPackage(getPackageName());
            sendBroadcast(eventIntent);
        } else if (MainActivity.instance == null) {
            showNotification();
        }
    }
}
