// Stands in for the Matomo (Piwik) Android tracking SDK (org.matomo.sdk, served by no registry): the fluent builder of screen views and events.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

/**
 * Builds Matomo query parameters for screen views and events; every screen or event made from one
 * helper writes into the same TrackMe, so keys set by an earlier with() call, such as url or e_c,
 * stay for the next request, whereas the Matomo SDK builds each request on a copy of the base
 * TrackMe.
 */
public class TrackHelper {

    protected final TrackMe baseTrackMe;

    private TrackHelper() {
        this(new TrackMe());
    }

    private TrackHelper(TrackMe baseTrackMe) {
        this.baseTrackMe = baseTrackMe;
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    /** A custom dimension (1..n) sent with the request. */
    public TrackHelper dimension(int id, String value) {
        baseTrackMe.set("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        return new Screen(this, path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(this, category, action);
    }

    public static class Screen {
        private final TrackHelper helper;
        private final String path;

        Screen(TrackHelper helper, String path) {
            this.helper = helper;
            this.path = path;
        }

        public void with(Tracker tracker) {
            tracker.track(helper.baseTrackMe.set("url", path).set("action_name", path));
        }
    }

    public static class EventBuilder {
        private final TrackHelper helper;
        private final String category;
        private final String action;
        private String name;

        EventBuilder(TrackHelper helper, String category, String action) {
            this.helper = helper;
            this.category = category;
            this.action = action;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(helper.baseTrackMe.set("e_c", category).set("e_a", action).set("e_n", name));
        }
    }
}
