// Stands in for the Matomo (Piwik) Android tracking SDK (org.matomo.sdk, served by no registry): the settings a Tracker is built from.
package org.matomo.sdk;

public class TrackerBuilder {

    private final String apiUrl;
    private final int siteId;
    private final String trackerName;

    public TrackerBuilder(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getTrackerName() {
        return trackerName;
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(matomo, this);
    }
}
