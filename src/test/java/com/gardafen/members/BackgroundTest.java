/*
 * Tests work the app does off the visible path: deep links held until sign-in, the location alerts
 * switch with its permission answers, and geofences registered from downloaded campaigns. Each
 * test makes its own StubServer and stops it in a finally block. The geofence tests share
 * signedInHere, which grants fine location and sets a device location before signing in, then
 * settles so that registration has finished before the stub location module is read.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.SwitchCell;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.StubServer;

/** The app's background jobs from its start: deep links, location alerts and geofence campaigns. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Prefix of each deep link; the query after it carries action_type, mobile_url and any extra
     * parameters.
     */
    private static final String LINK = "com.gardafen.members://link?";

    @Test
    public void aLinkToAMembersScreenWaitsForTheSignInThenOpensOnce() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            // Linked while signed out: the member screen must not open yet, so Welcome stays.
            app.link(LINK + "action_type=screen&mobile_url=CareGuides");
            assertEquals("Welcome", app.screen().screen.name);

            app.signIn("ann.lee", "care2day");
            // The link held during sign-in opens only when the app is left and resumed.
            app.leave();
            app.comeBack();
            assertEquals("CareGuides", app.screen().screen.name);
            app.back();
            // Leaving and resuming again must not reopen the link, so it opens once.
            app.leave();
            app.comeBack();
            assertEquals("MemberHome", app.screen().screen.name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void anExcludedLinkOpensWhileSignedOut() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            // This path opens without a sign-in, and the username parameter from the query appears
            // in the shown text.
            app.link(LINK + "action_type=url&mobile_url=screens/authentication/forgot_password_token&username=ann.lee");
            assertTrue(app.texts().contains("We sent a link to reset the password to the email of ann.lee."));
        } finally {
            server.stop();
        }
    }

    /**
     * Expected ids in registration order, each an alert name, a colon, then a place with latitude
     * and longitude. From 40.7420,-73.9890 the first is about 0.0011 degrees away, the second
     * about 0.0117 and the third about 0.0159, so this is nearest first.
     */
    private static final List<String> GEOFENCES = Arrays.asList("flu_nearby:flu_shots_40.7411_-73.9897",
            "pickup_nearby:pharmacy_pickup_40.7306_-73.9866", "flu_nearby:flu_shots_40.7527_-73.9772");

    @Test
    public void theLocationAlertsSwitchAsksForLocationAndKeepsTheSetting() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.signIn("ann.lee", "care2day");
            app.tap("SETTINGS");
            app.tap("Location alerts");
            // Held by reference so its state can be read after the dialogs and permission answers.
            SwitchCell alerts = (SwitchCell) app.screen().views.get("locationAlertsSwitch");
            app.tap("Alert me near my care");
            // Confirms the dialog, which leads to the permission request answered by the next
            // step.
            app.tap("Okay");
            app.step("permission deny");
            // Denied: the switch stays off and the preference reads as its false default.
            assertFalse(alerts.isOn());
            assertFalse(SdkCore.getPrefBoolean("pref_monitoring_location_enabled", false));

            app.tap("Alert me near my care");
            // Allowed this time, so the switch turns on and the preference is stored.
            app.step("permission allow");
            assertTrue(alerts.isOn());
            assertTrue(SdkCore.getPrefBoolean("pref_monitoring_location_enabled", false));
            app.tap("Alert me near my care");
            // With the permission already granted, a third tap turns alerts off and stores false.
            assertFalse(SdkCore.getPrefBoolean("pref_monitoring_location_enabled", false));
        } finally {
            server.stop();
        }
    }

    /** Signed in where Play services know the device's location, with the location permission. */
    private static AppDriver signedInHere(StubServer server) {
        AppDriver app = AppDriver.launch(server);
        // Granted through Robolectric's shadow before sign-in, so registration needs no permission
        // answer.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.location(40.7420, -73.9890);
        app.signIn("ann.lee", "care2day");
        // Lets the work started by sign-in finish before the caller asserts.
        app.settle();
        return app;
    }

    @Test
    public void theLastLocationRegistersTheCampaignsGeofencesNearestFirst() throws Exception {
        StubServer server = AppDriver.server();
        try {
            signedInHere(server);
            assertEquals(GEOFENCES, stub.LocationModule.geofences());
        } finally {
            server.stop();
        }
    }

    @Test
    public void enteringACampaignsPlacePostsItsNotificationOnceAndReportsIt() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = signedInHere(server);
            // Closed first, so the geofence entry is handled with no screen open.
            app.close();
            app.enterGeofence(GEOFENCES.get(0));
            android.app.NotificationManager shade = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
            assertTrue(Shadows.shadowOf(shade).getAllNotifications().stream().anyMatch(n -> "Flu shots".equals(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))));
            // Counts the stub's recorded hits whose action_name joins the alert name and the
            // place's coordinates in angle brackets.
            long reports = server.hits().stream().filter(hit -> "notifications/geofence/flu_nearby<40.7411,-73.9897>".equals(hit.get("action_name"))).count();
            assertTrue(reports > 0);

            // The third geofence has the same alert name; entering it reports nothing, so the
            // alert fires once even at another place.
            app.enterGeofence(GEOFENCES.get(2));
            assertEquals(0, server.hits().stream().filter(hit -> String.valueOf(hit.get("action_name")).startsWith("notifications/geofence/flu_nearby<40.7527")).count());
        } finally {
            server.stop();
        }
    }

    @Test
    public void afterABootTheStoredCampaignsAreRegisteredAgain() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = signedInHere(server);
            app.boot();
            // A size of 3 with containsAll checks the same three ids registered again while
            // ignoring their order.
            assertEquals(3, stub.LocationModule.geofences().size());
            assertTrue(stub.LocationModule.geofences().containsAll(GEOFENCES));
        } finally {
            server.stop();
        }
    }
}
