/*
 * Drives the member's pharmacy screens against a stub server: the saved list with its add, detail,
 * call and remove, the search by state and place with its results list, map and hand-entered
 * pharmacy, and the address map with its geocoded markers. Every test starts from home(), which
 * starts the server, launches the app and signs in; the server is kept in a field and stopped
 * after each test. waitForScreen polls for a named screen and then asserts it, so a screen that
 * never comes fails with both names. search fills the search form for a place in IL. Map state is
 * read through MapsModule.describe() as text, and street addresses get coordinates only through
 * app.geocode.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MapFieldView;
import com.gardafen.members.sdk.views.TagLabel;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.MapsModule;
import stub.StubServer;

/**
 * From the member's home: the member's pharmacies (listed, added, shown, removed on the stub
 * server), the pharmacy search near a place, a pharmacy entered by hand, and the map screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PharmacyTest {

    /**
     * Set by home(), which every test calls first, and stopped after each test.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stops at the member's home, so each test picks its own way into the pharmacy screens.
     */
    private AppDriver home() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        return app;
    }

    /**
     * Waits up to five seconds. The assertEquals afterwards turns a timeout into a failure that
     * names the expected and the actual screen.
     */
    private static void waitForScreen(AppDriver app, String name) {
        app.waitFor(() -> name.equals(app.screen().screen.name), 5000);
        assertEquals(name, app.screen().screen.name);
    }

    @Test
    public void anAddedPharmacyIsHandedBackToTheList() throws Exception {
        AppDriver app = home();
        app.tap("My pharmacies");
        // The member's two pharmacies come from the server.
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "Oak Street Pharmacy")));

        // The add form's field names below are keys into the new pharmacy, such as address.city
        // and phone_faxes.0.phone_number.
        app.tap("Add a Pharmacy");
        app.type("pharmacy_nm", "Elm Pharmacy");
        app.type("address.address_line1", "5 Elm St");
        app.type("address.city", "Springfield");
        app.type("address.state_province", "IL");
        app.type("address.postal", "62702");
        app.type("phone_faxes.0.phone_number", "5551239900");
        app.tap("Save pharmacy");
        // Saving hands the new pharmacy back to the list screen.
        waitForScreen(app, "PharmacyList");
        // List rows show the street, a line break, then "city, state postal".
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "Oak Street Pharmacy", "Elm Pharmacy", "5 Elm St\nSpringfield, IL 62702")));

        // the phone went split into area code and number
        app.tap("Elm Pharmacy");
        // The detail opens asynchronously from the list.
        waitForScreen(app, "PharmacyDetail");
        // Split into area code and number, 5551239900 is shown as (555) 123-9900.
        assertTrue(app.texts().contains("(555) 123-9900"));
    }

    @Test
    public void aPharmacysDetailsCallItAndRemoveIt() throws Exception {
        AppDriver app = home();
        app.tap("My pharmacies");
        app.tap("Lakeside Drugs");
        waitForScreen(app, "PharmacyDetail");
        // The detail shows both numbers and the hours from the server.
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "12 Shore Rd\nSpringfield, IL 62701", "(555) 210-4400", "(555) 210-4401", "Open 24 hours")));

        // Tapping a number asks for the call permission, which the next step grants.
        app.tap("(555) 210-4400");
        app.step("permission allow");
        // The last activity intent the app started.
        Intent call = app.started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is dialed as shown, brackets and all.
        assertEquals("tel:(555) 210-4400", call.getDataString());

        // Removing returns to the list without the pharmacy.
        app.tap("Remove pharmacy");
        waitForScreen(app, "PharmacyList");
        assertFalse(app.texts().contains("Lakeside Drugs"));
        assertTrue(app.texts().contains("Oak Street Pharmacy"));

        // opened again from the member's home, the list is the server's, without it
        app.back();
        // Reopened from the home, the list is fetched from the server again.
        app.tap("My pharmacies");
        waitForScreen(app, "PharmacyList");
        // So the removal was stored on the server and not only on the screen.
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
        // A full state name instead of its two letters, with everything else valid.
        app.type("address.state_province", "Illinois");
        app.type("address.postal", "62702");
        app.type("phone_faxes.0.phone_number", "5551239900");
        // The refusal keeps the form on its screen and shows the rule.
        app.tap("Save pharmacy");
        assertEquals("PharmacyAddSearch", app.screen().screen.name);
        assertTrue(app.texts().contains("Please enter a two-letter state and a ten-digit phone number."));
    }

    /**
     * The state is always IL, so a place must be in IL to be found; this returns the same driver
     * for chaining.
     */
    private static AppDriver search(AppDriver app, String place) {
        app.tap("Find a pharmacy");
        app.type("state", "IL");
        app.type("place", place);
        app.tap("Search");
        return app;
    }

    @Test
    public void aSearchNearAPlaceListsItsPharmaciesByDistanceAndOneIsChosen() throws Exception {
        // Chatham is the place searched.
        AppDriver app = search(home(), "Chatham");
        // Results are ordered by distance from that place.
        waitForScreen(app, "PharmacyResults");
        // nearest first; the pharmacy in St. Louis is too far
        assertEquals(Arrays.asList("0.0 mi", "Oak Street Pharmacy", "40 Oak St\nChatham, IL 62629", "9.1 mi", "Lakeside Drugs"),
                app.texts().subList(0, 5));
        // Riverfront Rx is left out of the results.
        assertFalse(app.texts().contains("Riverfront Rx"));

        // Choosing a result adds it to the member's pharmacies and returns to the list.
        app.tap("Capitol Care Pharmacy");
        waitForScreen(app, "PharmacyList");
        // The chosen pharmacy joins the two already there.
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "Oak Street Pharmacy", "Capitol Care Pharmacy")));
    }

    @Test
    public void searchResultsOnAMapShowATappedMarkersPharmacyAndSwitchToTheList() throws Exception {
        AppDriver app = home();
        app.tap("Find a pharmacy");
        app.type("state", "IL");
        app.type("place", "Springfield");
        // The same search, shown on a map instead of a list.
        app.tap("Search on a map");
        // The map screen loads before its markers are read.
        waitForScreen(app, "PharmacyResultsMap");
        // a marker for each result, the camera on their bounds' middle
        String map = MapsModule.describe();
        // The map text starts with the camera's position. The failure message prints the whole map
        // text.
        assertTrue(map, map.startsWith("camera 39.7389,-89.6743") && map.contains("marker P-210") && map.contains("marker P-230") && map.contains("marker P-320"));
        // P-410 gets no marker.
        assertFalse(map.contains("P-410"));

        // Taps the P-230 marker as a map click would.
        app.step("marker P-230");
        // The tapped marker takes hue 180.0, which marks it as selected.
        assertTrue(MapsModule.describe().contains("marker P-230 (39.8017,-89.6500) hue 180.0"));
        // A card with the tapped pharmacy's name, address and a choose button appears.
        assertTrue(app.texts().containsAll(Arrays.asList("Capitol Care Pharmacy", "300 Capitol Ave\nSpringfield, IL 62701", "CHOOSE THIS PHARMACY")));

        // The LIST toggle shows the results as rows with distances.
        app.tap("LIST");
        assertTrue(app.texts().containsAll(Arrays.asList("Lakeside Drugs", "9.1 mi", "Oak Street Pharmacy")));
        // The list view has no choose card.
        assertFalse(app.texts().contains("CHOOSE THIS PHARMACY"));
        app.tap("MAP");
        // Back on the map, the card's button chooses the selected pharmacy.
        app.tap("Choose this pharmacy");
        // As with the list search, choosing leads to the member's pharmacies.
        waitForScreen(app, "PharmacyList");
        // the list's rows come before its title (the card, slid away, after it)
        assertTrue(app.texts().subList(0, app.texts().indexOf("My pharmacies")).contains("Capitol Care Pharmacy"));
    }

    @Test
    public void anAddressMapsGeocodedMarkerOffersGoogleMaps() throws Exception {
        AppDriver app = home();
        // Only these two addresses get coordinates; any other address stays unknown to the
        // geocoder.
        app.geocode(39.7990, -89.6440, "12 Shore Rd, Springfield, IL 62701");
        app.geocode(39.6761, -89.7045, "40 Oak St, Chatham, IL 62629");
        // The home's button opens the map of the pharmacies' addresses.
        app.tap("Our pharmacies on a map");
        waitForScreen(app, "PharmacyAddressMap");
        // an address that the geocoder does not know gets no marker
        String map = MapsModule.describe();
        // Each marker takes its label from the address before the first comma, at the coordinates
        // it was geocoded to.
        assertTrue(map, map.contains("marker 12 Shore Rd (39.7990,-89.6440)") && map.contains("marker 40 Oak St (39.6761,-89.7045)"));
        // Capitol Care has no geocoded address, so no marker.
        assertFalse(map.contains("Capitol"));

        // Tapping a marker asks first before leaving for Google Maps.
        app.step("marker 40 Oak St");
        assertTrue(app.texts().containsAll(Arrays.asList("Go to Maps", "You will be redirected to Google Maps")));
        // Okay starts an intent for Google Maps.
        app.tap("Okay");
        Intent maps = app.started();
        // The intent is aimed at the Google Maps package, not at any map app.
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The geo URI centers on the marker and labels the point with the marker's name in
        // brackets.
        assertEquals("geo:39.6761,-89.7045?q=39.6761,-89.7045(40 Oak St)", maps.getDataString());
    }

    @Test
    public void anAddressWithoutANameInBracketsGetsItsMarker() throws Exception {
        AppDriver app = home();
        // Coordinates for the extra address added below.
        app.geocode(39.8531, -89.5373, "1 Main St, Riverton, IL 62561");
        // an address that the screen's data gives without a pharmacy's name in brackets
        ((JSONObject) SdkCore.sdkHelper.findByName("PharmacyAddressMap").data.get(Screen.SCREEN_DATA_KEY)).getJSONArray("addresses").put("1 Main St, Riverton, IL 62561");
        // The address is added to the screen's data before the screen opens, so the map builds a
        // marker for it.
        app.tap("Our pharmacies on a map");
        waitForScreen(app, "PharmacyAddressMap");
        // A plain address still gets its marker, labeled by its street.
        assertTrue(MapsModule.describe().contains("marker 1 Main St (39.8531,-89.5373)"));
    }

    @Test
    public void aMapFieldDrawsOnItsScreen() throws Exception {
        AppDriver app = home();
        app.tap("Find a pharmacy");
        app.type("state", "IL");
        app.type("place", "Springfield");
        app.tap("Search on a map");
        waitForScreen(app, "PharmacyResultsMap");
        // Views of the screen by name; pharmacyMap is the map field.
        View map = app.screen().views.get("pharmacyMap");
        // The field must be shown with a real height, not only present in the tree.
        assertTrue(map instanceof MapFieldView && map.isShown() && map.getHeight() > 0);
        // No message about Google Play services appears on the screen.
        assertFalse(app.texts().toString().contains("Google Play services"));
    }

    @Test
    public void anUnknownPlaceIsRefused() throws Exception {
        // Peoria is searched in IL.
        AppDriver app = search(home(), "Peoria");
        // The search stays on its form and says no pharmacy is known there.
        assertTrue(app.texts().contains("No pharmacy is known near Peoria."));
    }

    @Test
    public void aManualPharmacyMustBeInTheVisitsState() throws Exception {
        // The search in IL fixes IL as the visit's state.
        AppDriver app = search(home(), "Springfield");
        waitForScreen(app, "PharmacyResults");
        // The results screen offers a hand-entered pharmacy; its fields sit under manual_pharmacy.
        app.tap("Add a pharmacy manually");
        app.type("manual_pharmacy.pharmacy_nm", "Riverside Apothecary");
        app.type("manual_pharmacy.address.address_line1", "8 Levee St");
        app.type("manual_pharmacy.address.city", "Hannibal");
        app.type("manual_pharmacy.address.state_province", "MO");
        app.type("manual_pharmacy.address.postal", "63401");
        app.type("manual_pharmacy.phone.phone_number", "5554401234");
        // A pharmacy in MO is refused because the visit is in IL.
        app.tap("Use this pharmacy");
        // The form stays open.
        assertEquals("ManualPharmacy", app.screen().screen.name);
        assertTrue(app.texts().contains("The pharmacy you select must be in the same state as your visit."));

        // Dismissing the message leaves the form's entries in place.
        app.tap("OK");
        app.type("manual_pharmacy.address.state_province", "");
        // The state is then IL, with everything else unchanged.
        app.type("manual_pharmacy.address.state_province", "IL");
        app.tap("Use this pharmacy");
        waitForScreen(app, "PharmacyList");
        // Accepted, it is added to the list with the corrected state in its address.
        assertTrue(app.texts().containsAll(Arrays.asList("Riverside Apothecary", "8 Levee St\nHannibal, IL 63401")));
        app.tap("Riverside Apothecary");
        waitForScreen(app, "PharmacyDetail");
        // The phone is split like one saved from the add form: 5554401234 shows as (555) 440-1234.
        assertTrue(app.texts().contains("(555) 440-1234"));
    }

    @Test
    public void aTagLabelGrowsToALongerTextSetAfterItWasLaidOut() throws Exception {
        AppDriver app = home();
        app.tap("My pharmacies");
        // The first tagLabel view on the list screen.
        TagLabel tag = (TagLabel) app.find("tagLabel");
        // The width after the first layout, before the text changes.
        int width = tag.getWidth();
        // The longer text is set after the label was already laid out.
        tag.setText("Open 24 hours");
        // Lets the pending layout pass run, so the label can measure itself again.
        app.settle();
        // The label is wider than before and its layout params carry that width exactly. The
        // message prints both widths if the check fails.
        assertTrue(width + " -> " + tag.getWidth(), width > 0 && tag.getWidth() > width && tag.getWidth() == tag.getLayoutParams().width);
    }
}
