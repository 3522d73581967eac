package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.LogoutTimerAlarmService;
import com.gardafen.members.sdk.SdkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.StubServer;

/** A signed-in member who leaves the app: the session ends after a while, with a notice. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void theSessionEndsWhileTheMemberIsAway() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.tap("Sign in");
            app.type("username", "ann.lee");
            app.type("password", "care2day");
            app.tap("Sign in");
            assertTrue(SdkCore.isLoggedIn);

            app.leave();
            Context context = RuntimeEnvironment.getApplication();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm logout = alarms.getScheduledAlarms().stream()
                    .filter(a -> LogoutAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                    .findFirst().orElse(null);
            assertNotNull(logout);

            // the alarm goes off: its receiver hands on to the service
            new LogoutAlarmReceiver().onReceive(context, shadowOf(logout.operation).getSavedIntent());
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(LogoutTimerAlarmService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(LogoutTimerAlarmService.class, started).create().handleIntent();
            app.settle();
            assertFalse(SdkCore.isLoggedIn);
            NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("Your session ended", shadowOf(shadowOf(notices).getNotification(2)).getContentText());
        } finally {
            server.stop();
        }
    }
}
