/*
 * Drives the Agreements and Device services screens that Settings opens, each test with its own
 * stub server started by openAgreements or openServices and stopped afterwards. Agreement tests
 * read each box through the CheckboxGroupView registered under its field name. A read-required
 * agreement's Accept stays disabled until the host reports that its page has loaded. Device
 * service tests play the host's parts through AppDriver steps (the Bluetooth dialog, the
 * permission dialog, the location setting) and read the main activity's shadow to see what the app
 * asked for, and in which order.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.CheckboxGroupView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.StubServer;

/**
 * Settings > Agreements: each agreement's document opens from its link, and its Accept checks the
 * box. Settings > Device services: the services the screen requires are asked for in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Asserting the screen name here makes a failed navigation show up at once and not at a later
     * tap.
     */
    private AppDriver openAgreements() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Settings");
        app.tap("Agreements");
        assertEquals("Agreements", app.screen().screen.name);
        return app;
    }

    /**
     * True when the box of that agreement field is checked.
     */
    private static boolean accepted(AppDriver app, String field) {
        return ((CheckboxGroupView) app.screen().views.get(field)).getCheckbox().isChecked();
    }

    @Test
    public void aReadRequiredAgreementIsAcceptedOnceLoadedAndTheServerStoresBoth() throws Exception {
        AppDriver app = openAgreements();
        app.tap("Terms of Use");
        // Accept is looked up before the page loads; the same view is checked again after the
        // load.
        View accept = app.find("Accept");
        assertFalse(accept.isEnabled());
        // A tap on the disabled Accept performs no click, so the document stays open and the box
        // stays unchecked.
        app.tap("Accept");
        assertTrue(app.texts().contains("Terms of Use"));
        assertFalse(accepted(app, "terms"));

        // Once the host reports the page loaded, the app shows a review notice and enables Accept.
        app.step("loaded");
        assertTrue(app.texts().contains("Please review the agreement completely before accepting"));
        app.tap("OK");
        assertTrue(accept.isEnabled());
        app.tap("Accept");
        assertTrue(accepted(app, "terms"));

        // not read-required: Accept at once
        app.tap("Privacy Notice");
        assertTrue(app.find("Accept").isEnabled());
        app.tap("Accept");
        assertTrue(accepted(app, "privacy"));

        // Continue sends both acceptances; the next screen lists each agreement with its number
        // and its state.
        app.tap("Continue");
        app.waitFor(() -> "AgreementsAccepted".equals(app.screen().screen.name), 5000);
        assertTrue(app.texts().containsAll(Arrays.asList("Terms of Use (agreement 7): accepted", "Privacy Notice (agreement 8): accepted")));
    }

    @Test
    public void theServerRefusesToGoOnWhileAnAgreementIsNotAccepted() throws Exception {
        AppDriver app = openAgreements();
        app.tap("Privacy Notice");
        app.tap("Accept");

        // With only the privacy notice accepted, Continue leaves the app on Agreements with a
        // message.
        app.tap("Continue");
        assertEquals("Agreements", app.screen().screen.name);
        assertTrue(app.texts().contains("Please accept each agreement to go on."));
    }

    @Test
    public void aLockedBoxOpensTheDocumentAndBackLeavesItUnaccepted() throws Exception {
        AppDriver app = openAgreements();
        // The box's first child is clicked directly, not through tap; on a locked box the click
        // opens the document and does not check the box.
        View box = ((CheckboxGroupView) app.screen().views.get("terms")).getCheckbox().getChildAt(0);
        box.performClick();
        // performClick runs no queued work, so settle lets the document open.
        app.settle();
        assertFalse(accepted(app, "terms"));
        assertTrue(app.texts().containsAll(Arrays.asList("Terms of Use", "Accept")));

        // Back closes the document without accepting it.
        app.back();
        assertFalse(app.texts().contains("Accept"));
        assertFalse(accepted(app, "terms"));
    }

    private AppDriver openServices() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Settings");
        app.tap("Device services");
        assertEquals("DeviceServices", app.screen().screen.name);
        return app;
    }

    /**
     * Takes every activity-for-result start that the shadow still holds and returns true at the
     * first Bluetooth enable request; the starts it passes over are used up, so a later check does
     * not see them.
     */
    private static boolean askedToTurnOnBluetooth() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(MainActivity.instance).getNextStartedActivityForResult()) != null) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bluetoothThenTheLocationPermissionAreAskedForAndTheScreenGoesOnWhenGranted() throws Exception {
        AppDriver app = openServices();
        app.tap("Turn on services");
        // Bluetooth comes first: no permission is asked for until the bluetooth step answers the
        // enable request.
        assertNull(shadowOf(MainActivity.instance).getLastRequestedPermission());

        // the host's step fails unless the app asked to turn Bluetooth on
        app.step("bluetooth");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(MainActivity.instance).getLastRequestedPermission().requestedPermissions[0]);
        // the location settings check passed: Play services showed no dialog
        assertNull(shadowOf(MainActivity.instance).getLastIntentSenderRequest());
        // Granting the permission leads to the screen for services that are on; it may take more
        // than one pass of the looper, hence waitFor.
        app.step("permission allow");
        app.waitFor(() -> "DeviceServicesOn".equals(app.screen().screen.name), 5000);
        assertTrue(app.texts().contains("Bluetooth and location are on."));
    }

    @Test
    public void locationOffIsTurnedOnInPlayServicesDialogBeforeThePermissionIsAskedFor() throws Exception {
        AppDriver app = openServices();
        // With the location setting off before the tap, the app starts Play services' dialog as an
        // intent sender request with this code and holds back the permission request.
        app.step("location-settings off");
        app.tap("Turn on services");
        app.step("bluetooth");
        assertEquals(357418, shadowOf(MainActivity.instance).getLastIntentSenderRequest().requestCode);
        assertNull(shadowOf(MainActivity.instance).getLastRequestedPermission());

        // Turning the setting on answers that dialog with RESULT_OK; only then is fine location
        // asked for.
        app.step("location-settings on");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(MainActivity.instance).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aDeniedPermissionStopsTheScreenUntilItIsAskedForAgain() throws Exception {
        AppDriver app = openServices();
        app.tap("Turn on services");
        app.step("bluetooth");
        // A denied permission leaves the app on DeviceServices.
        app.step("permission deny");
        assertEquals("DeviceServices", app.screen().screen.name);

        // Bluetooth is on now: only the permission is asked for again
        app.tap("Turn on services");
        // The first try turned Bluetooth on, so the second asks only for the permission.
        assertFalse(askedToTurnOnBluetooth());
        app.step("permission allow");
        app.waitFor(() -> "DeviceServicesOn".equals(app.screen().screen.name), 5000);
        assertEquals("DeviceServicesOn", app.screen().screen.name);
    }

    @Test
    public void servicesAlreadyOnAskForNothing() throws Exception {
        AppDriver app = openServices();
        // Bluetooth is enabled and the permission granted on the shadows before the tap, so the
        // app goes straight to the on screen with no dialog and no request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        app.tap("Turn on services");
        assertEquals("DeviceServicesOn", app.screen().screen.name);
        assertFalse(askedToTurnOnBluetooth());
        assertNull(shadowOf(MainActivity.instance).getLastRequestedPermission());
    }
}
