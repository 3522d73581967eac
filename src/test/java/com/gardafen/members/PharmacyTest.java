package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * From the member's home: the member's pharmacies (listed, added, shown, removed on the stub
 * server), the pharmacy search near a place, a pharmacy entered by hand, and the map screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PharmacyTest {

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver home() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        return app;
    }

    private static void waitForScreen(AppDriver app, String name) {
        app.waitFor(() -> name.equals(app.screen().screen.name), 5000);
        assertEquals(name, app.screen().screen.name);
    }

    @Test
    public void anAddedPharmacyIsHandedBackToTheList() throws Exception {
        AppDriver app = home();
        app.tap("My pharmacies");
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "Oak Street Pharmacy")));

        app.tap("Add a Pharmacy");
        app.type("pharmacy_nm", "Elm Pharmacy");
        app.type("address.address_line1", "5 Elm St");
        app.type("address.city", "Springfield");
        app.type("address.state_province", "IL");
        app.type("address.postal", "62702");
        app.type("phone_faxes.0.phone_number", "5551239900");
        app.tap("Save pharmacy");
        waitForScreen(app, "PharmacyList");
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "Oak Street Pharmacy", "Elm Pharmacy", "5 Elm St\nSpringfield, IL 62702")));

        // the phone went split into area code and number
        app.tap("Elm Pharmacy");
        waitForScreen(app, "PharmacyDetail");
        assertTrue(app.texts().contains("(555) 123-9900"));
    }

    @Test
    public void aPharmacysDetailsCallItAndRemoveIt() throws Exception {
        AppDriver app = home();
        app.tap("My pharmacies");
        app.tap("Lakeside Drugs");
        waitForScreen(app, "PharmacyDetail");
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "12 Shore Rd\nSpringfield, IL 62701", "(555) 210-4400", "(555) 210-4401", "Open 24 hours")));

        app.tap("(555) 210-4400");
        app.step("permission allow");
        Intent call = app.started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(555) 210-4400", call.getDataString());

        app.tap("Remove pharmacy");
        waitForScreen(app, "PharmacyList");
        assertFalse(app.texts().contains("Lakeside Drugs"));
        assertTrue(app.texts().contains("Oak Street Pharmacy"));
    }

    @Test
    public void theNewPharmacyFormIsRefusedWithoutATwoLetterState() throws Exception {
        AppDriver app = home();
        app.tap("My pharmacies");
        app.tap("Add a Pharmacy");
        app.type("pharmacy_nm", "Elm Pharmacy");
        app.type("address.address_line1", "5 Elm St");
        app.type("address.city", "Springfield");
        app.type("address.state_province", "Illinois");
        app.type("address.postal", "62702");
        app.type("phone_faxes.0.phone_number", "5551239900");
        app.tap("Save pharmacy");
        assertEquals("PharmacyAddSearch", app.screen().screen.name);
        assertTrue(app.texts().contains("Please enter a two-letter state and a ten-digit phone number."));
    }
}
