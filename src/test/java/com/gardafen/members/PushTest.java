/*
 * Tests push handling in the app's Firebase messaging service. With no app on screen, a message
 * becomes a notification whose tap opens SplashActivity. With the app showing, a message carrying
 * a payload becomes an alert in the app. A new push token is sent to the server only once the
 * member has signed in. A ringing push carrying a screen link becomes a notification on a
 * phone-ring channel, and tapping it opens the app on that alert.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.gardafen.members.utils.fcm.GardafenFirebaseService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** A push message: a notification while the app is away, an alert in the app while it shows. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The message data carries "text" and, only when payload is non-null, "payload_add". The first
     * test passes null so the key is absent.
     */
    private static RemoteMessage push(String text, String payload) {
        Bundle data = new Bundle();
        data.putString("text", text);
        if (payload != null) {
            data.putString("payload_add", payload);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void aPushWhileTheAppIsAwayPostsANotificationThatOpensIt() {
        // No app is launched here, so the service is created and called directly; its notification
        // is read back under id 1.
        Robolectric.setupService(GardafenFirebaseService.class).onMessageReceived(push("Your doctor replied", null));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Your doctor replied", shadowOf(notification).getContentText());
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPushWithAPayloadWhileTheAppShowsIsAnAlertInIt() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            // With the app launched, the "{}" payload makes the message show as text inside the
            // app once settle has run.
            Robolectric.setupService(GardafenFirebaseService.class).onMessageReceived(push("Your doctor replied", "{}"));
            app.settle();
            assertTrue(app.texts().contains("Your doctor replied"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aNewTokenIsRegisteredWithTheDeviceOnceTheMemberSignedIn() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            // A token that arrives before sign-in is not registered, so the server has no device
            // for member 1001. After sign-in it holds that token with platform "android".
            app.push("token fcm-1");
            assertNull(server.pushDevice("1001"));
            app.signIn("ann.lee", "care2day");
            app.settle();
            assertEquals("fcm-1", server.pushDevice("1001").get("FirebaseToken"));
            assertEquals("android", ((java.util.Map<?, ?>) server.pushDevice("1001").get("device")).get("platform"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRingingPushTappedOpensTheAppOnItsAlertWhoseLinkOpensItsScreen() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.signIn("ann.lee", "care2day");
            app.leave();
            // The message's sound "1" should give a notification whose channel sound ends in
            // /raw/phone_ring. Its payload_add is itself a JSON string naming the DoctorsList
            // screen.
            app.push("{\"text\": \"Dr. Ortiz added a doctor\", \"sound\": \"1\", \"payload_add\": \"{\\\"type\\\": \\\"screen\\\", \\\"value\\\": \\\"DoctorsList\\\"}\"}");
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(manager).getNotification(1);
            assertTrue(manager.getNotificationChannel(notification.getChannelId()).getSound().toString().endsWith("/raw/phone_ring"));

            // Opening the notification shows its text as an alert, and View opens the screen named
            // in the payload.
            app.push("open");
            assertTrue(app.texts().contains("Dr. Ortiz added a doctor"));
            app.tap("View");
            assertEquals("DoctorsList", app.screen().screen.name);
        } finally {
            server.stop();
        }
    }
}
