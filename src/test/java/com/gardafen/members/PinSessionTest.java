/*
 * Runs the app from launch through log out, the idle-session warning and ending, the PIN lock, and
 * the PIN and fingerprint settings. It reads the results from SdkCore's session flags and the user
 * that sdkHelper stores. Each test makes its own StubServer and stops it in finally. The PIN tests
 * start from pinSettings, which enrolls a finger before signing in and opens the Fingerprint & PIN
 * screen. digits taps keys one at a time, letting the main looper run between taps.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.base.PinEntryScreen;
import app.screens.PinSettingsScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Log out, the session's timers, the PIN lock and the PIN and fingerprint settings, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PinSessionTest {

    @Test
    public void logOutFromTheMenuEndsTheSessionOnTheServerToo() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.signIn("ann.lee", "care2day");
            // The token is read before logging out so the server can be asked afterwards to renew
            // it.
            String token = SdkCore.config.jwt.token;
            app.swipe();
            app.tap("Log out");
            assertTrue(app.texts().contains("Good to see you"));
            assertNull(SdkCore.currentUser);
            assertNull(SdkCore.sdkHelper.loadUser());
            // the server has given up the token: it is renewed no more
            HttpURLConnection renew = (HttpURLConnection) new URL(server.url() + "/authentication/token_refresh").openConnection();
            renew.setRequestMethod("POST");
            renew.setRequestProperty("Authorization", "Bearer " + token);
            // A 400 from the refresh endpoint shows the logged-out token is no longer accepted.
            assertEquals(400, renew.getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theWarningAsksStayingSignedInRestartsTheTimersThenTheSessionEnds() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = AppDriver.launch(server);
            app.signIn("ann.lee", "care2day");
            // Fourteen alarm waits bring the warning. Stay signed in restarts the timers, so
            // fourteen more bring it back while still logged in, and one more (fifteen since the
            // restart) ends the session and closes the warning.
            app.waitAlarms(14);
            assertTrue(app.texts().contains("Are you still there?"));
            app.tap("Stay signed in");
            app.waitAlarms(14);
            assertTrue(SdkCore.isLoggedIn);
            assertTrue(app.texts().contains("Are you still there?"));
            app.waitAlarms(1);
            assertFalse(SdkCore.isLoggedIn);
            assertTrue(app.texts().contains("Good to see you"));
            assertFalse(app.texts().contains("Are you still there?"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPinIsSetTwiceAndAMemberWithOneIsLockedNotLoggedOutWhenTheSessionEnds() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = pinSettings(server);
            app.tap("Use a PIN");
            digits(app, "1234");
            // A confirming entry that differs from the first shows the mismatch message and stores
            // no PIN. The next two entries start the pair over.
            digits(app, "1235");
            assertTrue(app.texts().contains("Seems like the pin numbers do not match. Please try again"));
            assertNull(SdkCore.sdkHelper.loadUser().pin);
            digits(app, "1234");
            digits(app, "1234");
            assertEquals("1234", SdkCore.sdkHelper.loadUser().pin);
            assertTrue(app.screen() instanceof PinSettingsScreen);

            // Leaving the app and waiting fifteen alarms lets the session end while away. Because
            // a PIN is stored, returning shows the PIN lock for the same member rather than the
            // sign-in screen.
            app.leave();
            app.waitAlarms(15);
            app.comeBack();
            assertTrue(app.screen() instanceof PinEntryScreen);
            assertTrue(app.texts().contains("Not Ann Lee?"));
            // the lock is on top: a finger on a key presses it (not the dimming overlay)
            View one = app.find("1");
            int[] at = new int[2];
            one.getLocationInWindow(at);
            // The touch lands one pixel inside the key's top-left corner in window coordinates and
            // is sent through the decor view, so whichever view is topmost at that point receives
            // it.
            MotionEvent finger = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0);
            MainActivity.instance.getWindow().getDecorView().dispatchTouchEvent(finger);
            // Running the looper for 200 ms lets any delayed press state apply before isPressed is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(one.isPressed());
            // Cancelling the same event releases the key without a click, so no digit reaches the
            // PIN that follows.
            finger.setAction(MotionEvent.ACTION_CANCEL);
            MainActivity.instance.getWindow().getDecorView().dispatchTouchEvent(finger);
            // a wrong PIN is counted and keeps the lock; the right one opens it
            digits(app, "1111");
            assertEquals(1, SdkCore.sdkHelper.loadUser().wrongPinAttempts);
            assertTrue(app.screen() instanceof PinEntryScreen);
            digits(app, "1234");
            assertTrue(app.screen() instanceof PinSettingsScreen);
            assertTrue(SdkCore.isLoggedIn);
            // The right PIN resets the wrong-attempt count to zero as well as unlocking.
            assertEquals(0, SdkCore.sdkHelper.loadUser().wrongPinAttempts);
        } finally {
            server.stop();
        }
    }

    @Test
    public void tenWrongPinsLogTheMemberOut() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = pinSettings(server);
            app.tap("Use a PIN");
            digits(app, "1234");
            digits(app, "1234");
            app.leave();
            app.waitAlarms(15);
            app.comeBack();
            // Nine wrong PINs show no dialog; the tenth shows "Too many tries", and Okay returns
            // to sign-in with no current user.
            for (int i = 0; i < 9; i++) {
                digits(app, "9999");
            }
            assertFalse(app.texts().contains("Too many tries"));
            digits(app, "9999");
            assertTrue(app.texts().contains("Too many tries"));
            app.tap("Okay");
            assertTrue(app.texts().contains("Good to see you"));
            assertNull(SdkCore.currentUser);
        } finally {
            server.stop();
        }
    }

    @Test
    public void thePinIsChangedAndAFingerOpensTheLock() throws Exception {
        StubServer server = AppDriver.server();
        try {
            AppDriver app = pinSettings(server);
            app.tap("Use a PIN");
            digits(app, "1234");
            digits(app, "1234");
            // the old PIN first: a wrong one is refused
            app.tap("Change PIN");
            // Change PIN first asks for the current PIN. A wrong one leaves the prompt showing,
            // and then the old PIN followed by the new one twice stores 5678.
            digits(app, "4321");
            assertTrue(app.texts().contains("Enter your PIN"));
            digits(app, "1234");
            digits(app, "5678");
            digits(app, "5678");
            assertEquals("5678", SdkCore.sdkHelper.loadUser().pin);

            app.tap("Use Fingerprint");
            // Turning on fingerprint asks for the current PIN, 5678 after the change.
            digits(app, "5678");
            assertTrue(SdkCore.sdkHelper.loadUser().getFingerprintSI());

            app.leave();
            app.waitAlarms(15);
            app.comeBack();
            app.tap("Fingerprint button. Double tap to activate.");
            assertTrue(app.texts().contains("Touch sensor"));
            // An unrecognised finger keeps the lock screen; the enrolled touch opens it and keeps
            // the session logged in.
            app.fingerprint("wrong");
            assertTrue(app.screen() instanceof PinEntryScreen);
            app.fingerprint("touch");
            assertTrue(app.screen() instanceof PinSettingsScreen);
            assertTrue(SdkCore.isLoggedIn);
        } finally {
            server.stop();
        }
    }

    /** The app on a device with an enrolled finger, the member signed in, on the PIN settings. */
    private static AppDriver pinSettings(StubServer server) {
        AppDriver app = AppDriver.launch(server);
        // The finger is enrolled, and the app left and resumed, before sign-in, so the fingerprint
        // option has an enrolled finger to use.
        app.fingerprint("enroll");
        app.leave();
        app.comeBack();
        app.signIn("ann.lee", "care2day");
        app.tap("Settings");
        app.tap("Fingerprint & PIN");
        return app;
    }

    /** Taps a PIN's keys, each after the keypad has taken the one before. */
    private static void digits(AppDriver app, String pin) {
        for (char digit : pin.toCharArray()) {
            app.find(String.valueOf(digit)).performClick();
            // Each key gets 400 ms of looper time so the keypad handles it before the next tap;
            // settle runs once after the last digit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        app.settle();
    }
}
