/*
 * Drives video visits from the signed-in member's home: a scheduled visit's pending and joinable
 * states, leaving it, and the waiting room that polls the consult and rings from the background.
 * It also covers the room's events reaching the server log, the rating and the on-demand consult.
 * signIn starts a fresh server and app and signs in, and joinWaitingRoom goes on to join the visit
 * that is due and answer its permission prompt. log and status ask the server directly what the
 * app sent it, by consult id: 501 for the scheduled visit and 503 for the on-demand one.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.graphics.ColorUtils;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.CallToActionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The video visit from the member's home: upcoming visit, waiting room, the room, the rating; the on-demand consult. */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver signIn() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        return app;
    }

    /** Joins the waiting room of the visit with Dr. Ortiz, the camera allowed. */
    private AppDriver joinWaitingRoom() throws Exception {
        AppDriver app = signIn();
        app.tap("Video visit with Dr. Ortiz");
        app.tap("Join Waiting Room");
        app.step("permission allow");
        return app;
    }

    private String log(String consult) throws Exception {
        // The id is pasted into the JSON unescaped, so it must be plain digits as here; the
        // returned text is searched for event names.
        return server.answer("POST", "video/log", "{\"consultation_id\": \"" + consult + "\"}", null);
    }

    private String status(String consult) throws Exception {
        // Its answer names the consult's state, such as Completed, and is null for an id the
        // server does not know.
        return server.answer("POST", "consult_status", "{\"consultation_id\": \"" + consult + "\"}", null);
    }

    @Test
    public void aVisitIsPendingUntilTenMinutesBeforeItStarts() throws Exception {
        AppDriver app = signIn();
        app.tap("Video visit with Dr. Chen");
        // The visit that is not yet ten minutes away has a disabled start button labelled as
        // pending.
        CallToActionView later = (CallToActionView) app.screen().views.get("start_video");
        assertFalse(later.isEnabled());
        assertTrue(app.texts().contains("PENDING VIDEO VISIT"));
        // drawn faded, its text readable on it
        Drawable face = ((LayerDrawable) later.getBackground()).getDrawable(0).getCurrent();
        int fill = ((GradientDrawable) face).getColor().getDefaultColor();
        assertNotEquals(Color.WHITE, fill);
        assertTrue(ColorUtils.calculateContrast(later.label.getCurrentTextColor(), fill) >= 3);
        app.tap("Menu Button. Double tap to open menu.");
        app.tap("My care");
        app.tap("Video visit with Dr. Ortiz");
        // The visit ten minutes away is joinable and says when it begins.
        assertTrue(app.screen().views.get("start_video").isEnabled());
        assertTrue(app.texts().contains("JOIN WAITING ROOM"));
        assertTrue(app.texts().contains("ortiz's consult is scheduled to begin in 10 minutes."));
    }

    @Test
    public void theBarsBackArrowAndTheBackKeyLeaveAnUpcomingVisitForTheMembersHome() throws Exception {
        AppDriver app = signIn();
        app.tap("Video visit with Dr. Chen");
        // the arrow's first tap shows a tip, whose button goes back
        app.tap("backButton");
        app.tap("Okay");
        assertEquals("MemberHome", app.screen().screen.name);
        app.tap("Video visit with Dr. Ortiz");
        // The back key reaches the home screen too, with no tip to dismiss.
        app.back();
        assertEquals("MemberHome", app.screen().screen.name);
    }

    @Test
    public void theWaitingRoomPollsTheConsultAndRingsWhenTheAppIsAway() throws Exception {
        AppDriver app = joinWaitingRoom();
        // Joining stores the consult id; -1 is only the default returned when no value is stored.
        assertEquals(501L, SdkCore.getPrefLong("pref_consult_id", -1L));
        app.leave();
        // With the app away, the test waits up to 8000 ms for the polling to post a notification.
        app.waitFor(() -> !notifications().isEmpty(), 8000);
        Notification ring = notifications().get(0);
        assertEquals("Dr. Ortiz is ready to see you now.", ring.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationManager shade = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ring sound is set on the notification's channel, which is looked up by the
        // notification's channel id.
        assertTrue(shade.getNotificationChannel(ring.getChannelId()).getSound().toString().endsWith("/raw/phone_ring"));
        assertTrue(app.texts().contains("Dr. Ortiz is ready to see you now."));
        assertEquals("In Progress", SdkCore.getPrefString("pref_consult_status", ""));
    }

    private static java.util.List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theRoomsEventsAndStatisticsReachTheServerAndLeavingRunsTheExitActions() throws Exception {
        AppDriver app = joinWaitingRoom();
        assertTrue(app.texts().contains("Mute"));
        // remote join and remote leave play the other side joining and leaving the room.
        app.step("remote join");
        app.tap("Mute");
        // the session's timers are off during the visit: a long one is not ended
        app.step("wait-alarms 15");
        assertTrue(app.texts().contains("Unmute"));
        app.step("remote leave");
        // Leave asks first: Cancel keeps the visit going, still muted, while OK ends it on the
        // rating screen, where the mute control is gone.
        app.tap("Leave");
        app.tap("Cancel");
        assertTrue(app.texts().contains("Unmute"));
        app.tap("Leave");
        app.tap("OK");
        assertEquals("VisitRating", app.screen().screen.name);
        assertFalse(app.texts().contains("Unmute"));
        // The log is polled for up to 5000 ms for the statistics entry; an exception from the
        // server counts as the entry not being there yet.
        app.waitFor(() -> {
            try {
                return log("501").contains("conference_statistic");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        String log = log("501");
        for (String event : new String[] {"SESSION_SESSION_CONNECTED", "PUBLISHER_STREAM_CREATED", "SUBSCRIBER_CONNECTED", "SUBSCRIBER_DISCONNECTED", "SESSION_SESSION_DISCONNECTED"}) {
            assertTrue(event, log.contains(event));
        }
        assertTrue(log, log.contains("\"audio_muted\": \"true\""));
        assertTrue(status("501").contains("Completed"));
    }

    @Test
    public void theRatingIsSentAndTheNextScreenShows() throws Exception {
        AppDriver app = joinWaitingRoom();
        app.tap("Leave");
        app.tap("OK");
        app.tap("4");
        app.tap("Send");
        assertEquals("VisitThanks", app.screen().screen.name);
    }

    @Test
    public void theConsultSuccessScreenStartsTheOnDemandConsultsWaitingRoom() throws Exception {
        AppDriver app = signIn();
        app.tap("See a doctor now");
        app.tap("Start video consult");
        app.step("permission allow");
        assertTrue(app.texts().contains("Mute"));
        assertEquals(503L, SdkCore.getPrefLong("pref_consult_id", -1L));
        app.tap("Leave");
        app.tap("OK");
        assertEquals("VisitRating", app.screen().screen.name);
        // Only the disconnect event is awaited here; it is then checked with the whole log as the
        // failure message.
        app.waitFor(() -> {
            try {
                return log("503").contains("SESSION_SESSION_DISCONNECTED");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        assertTrue(log("503"), log("503").contains("SESSION_SESSION_DISCONNECTED"));
    }

    @Test
    public void theServerRefusesAnUnknownSessionOrConsult() throws Exception {
        // No app is launched here: the server is asked directly, and the field is set so that
        // stopServer can stop it.
        server = AppDriver.server();
        assertNull(status("999"));
        try {
            // A log post whose session token is not known must throw IllegalArgumentException with
            // this message; returning normally fails the test.
            server.answer("POST", "video/log", "{\"log_status_cd\": \"SESSION_SESSION_CONNECTED\", \"jwt\": \"none\"}", null);
            throw new AssertionError("an unknown session's log was stored");
        } catch (IllegalArgumentException refused) {
            assertEquals("The video session is not known.", refused.getMessage());
        }
    }
}
