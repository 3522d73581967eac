package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The parts that run behind the screens: analytics, the root check, and the views and helpers joined to their jobs. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver signedIn() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        return app;
    }

    /** The hits received: the page of each view, "category/action" of each event. */
    private List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (Map<String, Object> hit : server.hits()) {
            assertEquals("1", hit.get("idsite"));
            hits.add(hit.get("e_a") != null ? hit.get("e_c") + "/" + hit.get("e_a") : (String) hit.get("action_name"));
        }
        return hits;
    }

    @Test
    public void screensViewedAndMenuTapsReachTheTrackerOfTheSite() throws Exception {
        AppDriver app = signedIn();
        app.swipe();
        app.tap("My visits");
        app.waitFor(() -> hits().contains("Menu/My visits") && hits().contains("MemberVisits"), 5000);

        List<String> hits = hits();
        assertTrue(hits.toString(), hits.contains("Login"));
        assertTrue(hits.toString(), hits.indexOf("MemberHome") < hits.indexOf("Menu/My visits"));
        assertTrue(hits.toString(), hits.contains("MemberVisits"));
    }
}
