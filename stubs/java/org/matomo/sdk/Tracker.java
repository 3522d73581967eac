// Stands in for the Matomo (Piwik) Android tracking SDK (org.matomo.sdk, served by no registry): queues tracking requests and sends them to the Matomo HTTP API on dispatch.
package org.matomo.sdk;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Tracker {

    private static final String PREF_VISITOR_ID = "tracker.visitorid";

    private final String apiUrl;
    private final int siteId;
    private final String name;
    private final String visitorId;
    private final List<String> queue = new ArrayList<>();
    private final Random random = new Random();

    Tracker(Matomo matomo, TrackerBuilder config) {
        apiUrl = config.getApiUrl();
        siteId = config.getSiteId();
        name = config.getTrackerName();
        SharedPreferences prefs = matomo.getPreferences();
        String stored = prefs.getString(PREF_VISITOR_ID, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(PREF_VISITOR_ID, stored).apply();
        }
        visitorId = stored;
    }

    public String getName() {
        return name;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getSiteId() {
        return siteId;
    }

    /** Adds the site, visitor and cache-buster parameters and queues the request. */
    public Tracker track(TrackMe trackMe) {
        // The real tracker also fills in fields such as the screen resolution and user agent; this
        // one sets only these five.
        trackMe.set("idsite", String.valueOf(siteId));
        trackMe.set("rec", "1");
        trackMe.set("apiv", "1");
        trackMe.set("_id", visitorId);
        trackMe.set("rand", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : trackMe.toMap().entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        synchronized (queue) {
            queue.add(query.toString());
        }
        return this;
    }

    /** Sends every queued request on a background thread; a request that fails is queued again. */
    public void dispatch() {
        // Queued requests leave only when dispatch() is called, whereas the real SDK also
        // dispatches on its own timer, every 120 seconds by default.
        final List<String> pending;
        synchronized (queue) {
            pending = new ArrayList<>(queue);
            queue.clear();
        }
        if (pending.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String query : pending) {
                    if (!send(query)) {
                        synchronized (queue) {
                            queue.add(query);
                        }
                    }
                }
            }
        }, "matomo-dispatch").start();
    }

    private boolean send(String query) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiUrl + "?" + query).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            return code >= 200 && code < 400;
        } catch (IOException e) {
            Log.w("Matomo", "dispatch failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
