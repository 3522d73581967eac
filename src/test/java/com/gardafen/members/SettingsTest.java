/*
 * Drives the member app through Settings and the screens its rows open. Every test goes through
 * openSettings, which starts a fresh server, launches the app on it, signs in and taps Settings.
 * Results are read from the shown texts, the top screen's name, preferences read through SdkCore,
 * and the intents the app hands to the system. The store, mail, share and system-settings steps
 * are therefore checked only by the intent they would receive.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.Settings;

import app.api.ApiClient;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.SwitchCell;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import stub.StubServer;

/** The member's Settings and the screens its rows open: rate, demo mode, report a problem, notifications, switch server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings and stopped by stopServer; it stays null until a test calls
     * openSettings, so every test must do so before it ends.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver openSettings() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Settings");
        assertEquals("Settings", app.screen().screen.name);
        return app;
    }

    @Test
    public void settingsShowTheVersionAndTheRateDialogLeadsOn() throws Exception {
        AppDriver app = openSettings();
        assertTrue(app.texts().contains("PIN"));
        // The version row ends with the server's URL, so it shows which server the app talks to;
        // the last tests rely on this.
        assertTrue(app.texts().contains("Version 4.7 (903) - " + server.url()));

        // Each of the dialog's three answers is tried in turn, with back returning to Settings so
        // the dialog can be opened again.
        app.tap("Rate the app");
        app.tap("I have questions");
        assertEquals("SettingsRateQuestions", app.screen().screen.name);
        app.back();
        app.tap("Rate the app");
        app.tap("Not really");
        assertEquals("SettingsRateNotReally", app.screen().screen.name);
        app.back();
        app.tap("Rate the app");
        app.tap("Love it!");
        // The positive answer leaves the app, so only the started intent's data, a store link for
        // the app's package, is checked.
        assertEquals("market://details?id=com.gardafen.members", app.started().getDataString());
    }

    @Test
    public void demoModeIsTurnedOnAndItsCredentialsShared() throws Exception {
        AppDriver app = openSettings();
        assertTrue(app.texts().contains("OFF"));
        app.tap("Demo Mode");
        app.tap("Turn ON");
        assertTrue(app.texts().contains("ON"));
        assertTrue(SdkCore.getPrefBoolean("demo_mode_enabled", false));

        app.tap("Demo Mode");
        app.tap("Send Demo Credentials");
        Intent shared = app.started();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is a link that carries the server URL and the user name, and no
        // password.
        assertEquals("videodemo://demo/?server=" + server.url() + "&username=ann.lee", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withAFingerprintThePinRowSaysSo() throws Exception {
        // Done before openSettings so the app sees the permission, the detected hardware and one
        // enrolled fingerprint from its launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager shadow = Shadow.extract(fingerprints);
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
        AppDriver app = openSettings();
        assertTrue(app.texts().contains("Fingerprint & PIN"));
    }

    @Test
    public void aProblemIsReportedByEmail() throws Exception {
        AppDriver app = openSettings();
        app.tap("Report a problem");
        app.tap("Email us");
        app.tap("The app");
        Intent email = app.started();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:app-support@gardafen.example", Uri.decode(email.getDataString()));
        assertEquals("A problem with the app", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // an option without recipient and subject: the support address and the general subject
        app.tap("Email us");
        app.tap("Something else");
        email = app.started();
        assertEquals("mailto:" + RuntimeEnvironment.getApplication().getString(R.string.support_email), Uri.decode(email.getDataString()));
        assertEquals("Report a Problem", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void notificationSettingsAreSavedAndShownAgain() throws Exception {
        AppDriver app = openSettings();
        app.tap("Notifications");
        app.tap("Text me about my visits");
        app.type("mobile_phone", "");
        app.tap("Save");
        // Turning text notifications on with an empty phone number makes Save refuse with the
        // format message; OK closes it and leaves the form open.
        assertTrue(app.texts().contains("Expected format (555) 555-5555."));
        app.tap("OK");
        // Ten bare digits are accepted; when the screen is reopened, 5550100300 shows as (555)
        // 010-0300.
        app.type("mobile_phone", "5550100300");
        app.tap("Save");
        // Save reaches Settings asynchronously, so the screen name is polled for up to 5000 ms.
        app.waitFor(() -> "Settings".equals(app.screen().screen.name), 5000);

        app.tap("Notifications");
        assertTrue(((SwitchCell) app.screen().views.get("email_notifications")).isOn());
        assertTrue(((SwitchCell) app.screen().views.get("text_notifications")).isOn());
        assertEquals("(555) 010-0300", ((FormFieldView2) app.screen().views.get("mobile_phone")).getFieldValue());

        app.tap("Phone settings");
        Intent settings = app.started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.gardafen.members"), settings.getData());
    }

    @Test
    public void theServerTypedInServesTheNextRequests() throws Exception {
        AppDriver app = openSettings();
        // A second server to switch to; the finally block stops it whether or not the test passes.
        StubServer other = AppDriver.server();
        try {
            app.tap("Switch server");
            app.type("other_server", other.url());
            server.stop();
            app.tap("Switch");
            // Switching ends the session: the app goes back to Welcome, which is polled for up to
            // 5000 ms.
            app.waitFor(() -> app.texts().contains("Welcome"), 5000);

            // only the other server is there to answer
            app.signIn("ann.lee", "care2day");
            app.tap("Settings");
            assertTrue(app.texts().contains("Version 4.7 (903) - " + other.url()));
            assertEquals(other.url(), SdkCore.getPrefString("pref_server", null));
        } finally {
            other.stop();
        }
    }

    @Test
    public void anAwsServerWithoutANameLeavesTheServerAsItWasTillAnotherIsGiven() throws Exception {
        AppDriver app = openSettings();
        app.tap("Switch server");
        app.tap("AWS");
        app.tap("Switch");
        // AWS with no name given: Switch returns to Settings, keeps ApiClient.baseUrl at the
        // current server and does not sign out.
        assertEquals("Settings", app.screen().screen.name);
        assertEquals(server.url(), ApiClient.baseUrl);
        assertFalse(app.texts().contains("Welcome"));

        // opened again, the screen switches with what is on it now
        app.tap("Switch server");
        app.tap("Other");
        // This address points at the same server's port, so the switch goes to a server that is
        // running; baseUrl must then equal it exactly.
        app.type("other_server", "http://localhost:" + server.port());
        app.tap("Switch");
        assertEquals("http://localhost:" + server.port(), ApiClient.baseUrl);
    }
}
