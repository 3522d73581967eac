/*
 * Drives the intake steps a signed-in member reaches from home: the behavioural-health visit with
 * its requested times and visit method, the thermometer readings brought in from an outside app,
 * and dermatology treatments. home() creates the stub server, launches the app on it and signs in,
 * and stopServer stops that server afterwards. The thermometer tests use app.step commands to set
 * which thermometer app is installed and what it replies. The times and addTreatment helpers fill
 * indexed or prefixed form fields by name.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The consult's intake from the member's home: behavioural health (its requested times and the
 * way of the visit), the Kinsa thermometer's readings and the dermatology treatments.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultIntakeTest {

    /**
     * Assigned by home(), which each test calls first so stopServer has a server to stop.
     */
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

    private static void times(AppDriver app, String... dates) {
        // Field names carry the zero-based index, so dates[0] goes to requested_dates.0.date and
        // dates[1] to requested_dates.1.date; each time is set to 9:00 AM.
        for (int i = 0; i < dates.length; i++) {
            app.type("requested_dates." + i + ".date", dates[i]);
            app.type("requested_dates." + i + ".time", "9:00 AM");
        }
    }

    @Test
    public void aBehaviouralHealthVisitAsksForThreeDistinctTimesByVideo() throws Exception {
        AppDriver app = home();
        app.tap("Behavioral health visit");
        assertTrue(app.texts().contains("Last Completed Date: 11/02/2026"));
        app.type("reason", "Trouble sleeping");
        app.tap("Choose times");
        assertTrue(app.texts().contains("Video"));
        // The day 7 and 5:30 PM taps pick the preferred time, which heads the confirmation list as
        // an ISO timestamp at 17:30.
        app.tap("7");
        app.tap("5:30 PM");
        // The first and third entries are the same date at the same 9:00 AM time, which the
        // request must refuse.
        times(app, "01/04/2027", "01/05/2027", "01/04/2027");
        app.tap("Request these times");
        assertTrue(app.texts().contains("Selected appointment times must be unique"));

        app.tap("OK");
        // Only the duplicate at index 2 is changed; the other two entries keep their values.
        app.type("requested_dates.2.date", "01/06/2027");
        app.tap("Request these times");
        // The first five texts are, in order, the heading with the chosen method in capitals, the
        // preferred time, then the three requested times as typed.
        assertEquals(Arrays.asList("We will call you by VIDEO at one of these times:", "2027-01-07T17:30:00+0000",
                "01/04/2027 9:00 AM", "01/05/2027 9:00 AM", "01/06/2027 9:00 AM"), app.texts().subList(0, 5));
    }

    @Test
    public void aPhoneOnlyVisitLocksTheMethodToPhone() throws Exception {
        AppDriver app = home();
        app.tap("Behavioral health visit");
        app.type("reason", "Trouble sleeping");
        app.tap("I can only talk by phone");
        assertTrue(app.texts().contains("Phone"));
        // locked: a tap opens no choice
        app.tap("Phone");
        assertFalse(app.texts().contains("Video"));
    }

    @Test
    public void kinsaReadingsShowInFahrenheitAndAreDeletedOnceConfirmed() throws Exception {
        AppDriver app = home();
        app.tap("Thermometer readings");
        // Tells the driver which thermometer app version is installed before the button is tapped.
        app.step("kinsa 6.1.0");
        app.tap("Get Kinsa readings");
        // The reply carries Celsius readings: 37.0 × 9/5 + 32 gives 98.6 and 38.5 × 9/5 + 32 gives
        // 101.3, the Fahrenheit values expected in the first text.
        app.step("kinsa reply 37.0 38.5");
        String readings = app.texts().get(0);
        assertTrue(readings, readings.contains("98.6°") && readings.contains("101.3°"));

        // found again on opening, then deleted: the button asks to get them again
        app.back();
        app.tap("Thermometer readings");
        app.tap("Delete readings");
        app.tap("Delete Kinsa Data");
        assertTrue(app.texts().contains("Add the readings of your Kinsa thermometer to your visit."));
        assertFalse(app.texts().toString().contains("98.6°"));
        assertTrue(app.texts().toString(), app.texts().contains("GET KINSA READINGS"));
    }

    @Test
    public void withoutKinsaTheAppSaysSoAndAnOldOneIsToBeUpdatedFirst() throws Exception {
        AppDriver app = home();
        app.tap("Thermometer readings");
        // With no thermometer app installed, the tap must end in the unable-to-open error.
        app.step("kinsa none");
        app.tap("Get Kinsa readings");
        assertTrue(app.texts().toString(), app.texts().contains("Error: Unable to open Kinsa app"));
        app.tap("OK");
        // With an older version installed, the app asks for an update instead of opening it.
        app.step("kinsa 5.3.1");
        app.tap("Get Kinsa readings");
        assertTrue(app.texts().contains("Kinsa needs to be updated"));
        // The driver records no started app, so nothing was launched for the outdated version.
        assertEquals(null, app.started());
    }

    private static void addTreatment(AppDriver app, String name, String form, String often) {
        // Searches the treatment by name, goes on to the details form, fills its form and
        // frequency fields and adds it, which returns to the treatment list.
        app.tap("+ Add a treatment");
        app.type("treatment_search", name);
        app.tap("Next");
        app.type("derm_TREAT.form2", form);
        app.type("derm_TREAT.often3", often);
        app.tap("Add treatment");
    }

    @Test
    public void treatmentsAreAddedEditedAndRemoved() throws Exception {
        AppDriver app = home();
        app.tap("Dermatology visit");
        addTreatment(app, "Hydrocortisone", "Cream", "Twice daily");
        addTreatment(app, "Doxycycline", "Pill", "Once daily");
        // Each entry is drawn as the name in capitals, a newline, then the form and the frequency
        // in lower case, so Hydrocortisone, Cream, Twice daily becomes HYDROCORTISONE\nCream,
        // twice daily.
        assertTrue(app.texts().containsAll(Arrays.asList("HYDROCORTISONE\nCream, twice daily", "DOXYCYCLINE\nPill, once daily")));
        assertFalse(app.texts().contains("No treatments yet"));

        app.tap("Hydrocortisone");
        app.tap("Edit Treatment");
        app.type("treatment_search", "Hydrocortisone 1%");
        app.tap("Next");
        // Only the frequency is retyped; the form stays Cream from the first entry.
        app.type("derm_TREAT.often3", "Once daily");
        app.tap("Add treatment");
        assertTrue(app.texts().contains("HYDROCORTISONE 1%\nCream, once daily"));
        // The edit replaces the entry, so the old line must be gone.
        assertFalse(app.texts().contains("HYDROCORTISONE\nCream, twice daily"));

        app.tap("Doxycycline");
        app.tap("Remove Treatment");
        assertFalse(app.texts().contains("DOXYCYCLINE\nPill, once daily"));
        // Removing one treatment leaves the edited one in the list.
        assertTrue(app.texts().contains("HYDROCORTISONE 1%\nCream, once daily"));
    }
}
