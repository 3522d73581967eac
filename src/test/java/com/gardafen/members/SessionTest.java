/*
 * Tests a signed-in member's session timers through Android's alarm manager. One test finds the
 * logout alarm set when the app is left, fires its receiver by hand, and runs the service the
 * receiver starts. The service ends the session, puts itself in the foreground and posts a
 * session-ended notice. The other checks that a token refresh alarm is scheduled, then runs the
 * refresh service directly. A fresh token replaces the old one, and reusing the spent token leaves
 * the config with no token.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.api.AuthToken;

import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.LogoutTimerAlarmService;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.JWTRefreshService;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.StubServer;

/** A signed-in member's session: its token is renewed, and it ends after a while away, with a notice. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void theSessionEndsWhileTheMemberIsAway() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.signIn("ann.lee", "care2day");
            assertTrue(SdkCore.isLoggedIn);

            app.leave();
            Context context = RuntimeEnvironment.getApplication();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            // Picks the first scheduled alarm whose PendingIntent targets LogoutAlarmReceiver;
            // orElse(null) lets assertNotNull fail cleanly if leaving set none.
            ShadowAlarmManager.ScheduledAlarm logout = alarms.getScheduledAlarms().stream()
                    .filter(a -> LogoutAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                    .findFirst().orElse(null);
            assertNotNull(logout);

            // the alarm goes off: its receiver hands on to the service
            new LogoutAlarmReceiver().onReceive(context, shadowOf(logout.operation).getSavedIntent());
            // The receiver does not end the session itself; the next started service must be
            // LogoutTimerAlarmService.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(LogoutTimerAlarmService.class.getName(), started.getComponent().getClassName());
            // create().handleIntent() runs the service's work at once on this thread, and settle
            // then lets the app react.
            LogoutTimerAlarmService service = Robolectric.buildIntentService(LogoutTimerAlarmService.class, started).create().handleIntent().get();
            app.settle();
            assertFalse(SdkCore.isLoggedIn);
            // started with startForegroundService, it has put itself in the foreground
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The session-ended notice is posted under id 2.
            assertEquals("Your session ended", shadowOf(shadowOf(notices).getNotification(2)).getContentText());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSignedInMembersTokenIsRenewed() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.signIn("ann.lee", "care2day");
            // The first token is kept both to compare after renewal and to replay later.
            String first = SdkCore.config.jwt.token;

            // the app's context (SdkManager keeps the one it was first made with)
            ShadowAlarmManager alarms = shadowOf((AlarmManager) SdkCore.appContext.getSystemService(Context.ALARM_SERVICE));
            assertTrue(alarms.getScheduledAlarms().stream()
                    .anyMatch(a -> JWTRefreshReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));

            // The refresh service is run directly instead of waiting for the alarm; it must change
            // the token but keep member 1001.
            Robolectric.buildIntentService(JWTRefreshService.class, new Intent()).create().handleIntent();
            assertNotEquals(first, SdkCore.config.jwt.token);
            assertEquals("1001", SdkCore.config.jwt.memberId);

            // the old token is spent: a second renewal with it is refused, and the session's token is dropped
            SdkCore.config.jwt = new AuthToken(new JSONObject().put("jwt_token", first));
            Robolectric.buildIntentService(JWTRefreshService.class, new Intent()).create().handleIntent();
            // After the refused renewal the config holds no token at all.
            assertNull(SdkCore.config.jwt);
        } finally {
            server.stop();
        }
    }
}
