/*
 * Walks the consult request flow the member reaches from home, from the state and the time through
 * the emails, the member's doctor and the card to the review and the request, and checks what the
 * stub server received. startRequest creates the server, launches the app on it, signs in and
 * picks a consult kind. untilDoctor and untilPayment then fill the screens in order and return the
 * texts seen on the When screen, and pay fills the card and opens the review. Requests sent by the
 * app are read back with server.consultRequests for member 1001, and the two tests in native
 * graphics mode need the picker drawn as on a device.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/** Requesting a consult from the member's home: where, when, contact info, the doctor, payment, confirmation, success. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {

    /**
     * Assigned in startRequest or directly in a test; stopServer needs it set.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in and starts a request of this kind ("General medicine by video", "Dermatology by phone"). */
    private AppDriver startRequest(String kind) throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Request a consult");
        app.tap(kind);
        return app;
    }

    /** Chooses the state, as soon as possible or (turns of the day wheel) a later time, gives the emails and the member's doctor; answers what When showed. */
    private static List<String> untilPayment(AppDriver app, String doctor, int days) throws Exception {
        List<String> when = untilDoctor(app, days);
        // The doctor's first name is fixed and only the last name varies, which is the value the
        // review is checked for.
        app.type("pcp.first_nm", "Helen");
        app.type("pcp.last_nm", doctor);
        app.type("pcp.phone_faxes.0.phone_number", "5554201100");
        app.tap("Next");
        return when;
    }

    private static List<String> untilDoctor(AppDriver app, int days) throws Exception {
        // Typing a partial state opens the suggestions, and tapping the full name selects it.
        app.type("state", "Tex");
        app.tap("Texas");
        app.tap("Next");
        // A days value of 0 keeps the default as-soon-as-possible time. A positive count opens the
        // picker, and the step turns its day wheel that many places from ASAP before OK.
        if (days > 0) {
            app.tap("As soon as possible");
            app.step("wheel ASAP " + days);
            app.tap("OK");
        }
        // The texts are taken before Next, so the caller gets what the When screen showed and not
        // the next screen.
        List<String> when = app.texts();
        app.tap("Next");
        app.type("email_notification", "ann@example.org");
        // A second participant's address; the request sends both addresses joined with " & ".
        app.type("additional_participants.0.email_notification", "sam@example.org");
        app.tap("Next");
        return when;
    }

    private static void pay(AppDriver app, String card) {
        app.type("cc_info.first_nm", "Ann");
        app.type("cc_info.last_nm", "Lee");
        // The full number is typed, and the review shows only the last four digits after XXXX.
        app.type("cc_info.masked_card_number", card);
        app.type("exp_month", "04");
        app.type("exp_year", "2029");
        app.tap("Review");
    }

    @Test
    public void aRequestIsConfirmedWithTheMaskedCardSentAsBuiltAndStartsTheOnDemandConsult() throws Exception {
        AppDriver app = startRequest("General medicine by video");
        untilPayment(app, "Park", 0);
        pay(app, "4111111111111111");
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("General Medicine", "TX", "ann@example.org & sam@example.org", "Park", "XXXX1111")));

        app.tap("Request consult");
        List<Object> sent = server.consultRequests("1001");
        // Exactly one request reached the stub for member 1001.
        assertEquals(1, sent.size());
        Map<?, ?> request = (Map<?, ?>) sent.get(0);
        // An as-soon-as-possible request goes as mode OND and carries no request_date.
        assertEquals("OND", request.get("mode"));
        assertFalse(request.containsKey("request_date"));
        assertEquals("TX", request.get("state"));
        assertEquals("ann@example.org & sam@example.org", request.get("email"));
        assertEquals("N", request.get("send_ccr_to_pcp_flg"));
        // The doctor's phone goes out with the work phone/fax type, a value none of the fields
        // filled above supplies.
        assertEquals("PHONEFAXTYPE_WORK", request.get("pcp.phone_faxes.0.phone_fax_type_cd"));
        // The field named masked_card_number holds the number as typed, while the review showed
        // XXXX1111.
        assertEquals("4111111111111111", request.get("cc_info.masked_card_number"));

        app.tap("Start video consult");
        // The video consult asks for a permission, and allowing it leads to the waiting-room
        // message.
        app.step("permission allow");
        assertTrue(app.texts().toString(), app.texts().contains("Dr. Patel will be with you shortly. Please stay in the waiting room."));
    }

    /** The picker's wheels show their values as drawn with the native graphics, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScheduledRequestSendsItsTimeAndStartsNoConsult() throws Exception {
        AppDriver app = startRequest("General medicine by video");
        // Two wheel turns from ASAP choose a later time, so the request is scheduled.
        untilPayment(app, "Park", 2);
        pay(app, "4111111111111111");
        app.tap("Request consult");
        Map<?, ?> request = (Map<?, ?>) server.consultRequests("1001").get(0);
        // A scheduled request goes as SCH, with request_date as an ISO date-time and request_dt
        // holding the same value.
        assertEquals("SCH", request.get("mode"));
        assertTrue(request.get("request_date").toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d.*"));
        assertEquals(request.get("request_date"), request.get("request_dt"));
        // The success screen quotes request_dt and offers a way back instead of starting a
        // consult.
        assertTrue(app.texts().containsAll(Arrays.asList("Your consult is requested for " + request.get("request_dt") + ".", "BACK TO MY CARE")));

        // a second request from the member's home confirms its own card
        app.tap("Back to My care");
        app.tap("Request a consult");
        app.tap("General medicine by video");
        untilPayment(app, "Park", 0);
        // The second request uses a different card, and that card must be the one masked on its
        // review, not the first request's card.
        pay(app, "5555555555554444");
        assertTrue(app.texts().toString(), app.texts().contains("XXXX4444"));
    }

    /** With today's hours over (the device's clock at 8:30 PM, a visit two hours ahead), turning from ASAP offers tomorrow's first time, 7 AM. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onceTodaysHoursAreOverTomorrowsFirstTimeIsSevenInTheMorning() throws Exception {
        AppDriver app = startRequest("General medicine by video");
        // Sets the device clock to 8:30 PM before the When screen is reached.
        app.clock("20:30");
        List<String> when = untilPayment(app, "Park", 1);
        assertTrue(when.toString(), when.contains("Tomorrow, 7:00 AM"));
        pay(app, "4111111111111111");
        app.tap("Request consult");
        Map<?, ?> request = (Map<?, ?>) server.consultRequests("1001").get(0);
        // The expected value is the start of today, plus one day, at hour 7. Both sides are
        // compared as instants in milliseconds, so the offset written in request_date need not
        // match the local one.
        assertEquals(new DateTime().withTimeAtStartOfDay().plusDays(1).withHourOfDay(7).getMillis(), DateTime.parse(request.get("request_date").toString()).getMillis());
    }

    @Test
    public void theDoctorIsPickedFromTheMembersDoctors() throws Exception {
        AppDriver app = startRequest("General medicine by video");
        untilDoctor(app, 0);
        // The member's doctors come from the server, and choosing one fills the doctor's fields on
        // the same screen.
        app.tap("Choose from my doctors");
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Helen Park", "Samuel Osei")));
        app.tap("Samuel Osei");
        // The flow stays on ConsultationImagesPcp, with the picked doctor's names and formatted
        // phone filled in.
        assertEquals("ConsultationImagesPcp", app.screen().screen.name);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Samuel", "Osei", "(555) 300-2200")));
    }

    @Test
    public void whereRefusesAStateThatIsNoOptionAndListsEveryStateUntilLocationIsAllowed() throws Exception {
        AppDriver app = startRequest("General medicine by video");
        app.type("state", "Texs");
        // Closes the keyboard and leaves the misspelled text, so Next meets a value that matches
        // no option.
        app.step("keyboard-back state");
        app.tap("Next");
        assertTrue(app.texts().contains("State Autocomplete field is invalid"));
        app.tap("OK");

        app.type("state", "New");
        // Before location is allowed, Texas still appears among the suggestions for New, alongside
        // New York and New Jersey.
        assertTrue(app.texts().containsAll(Arrays.asList("New York", "New Jersey", "Texas")));
    }

    @Test
    public void currentLocationPicksTheStateWhereTheDeviceIsOnceLocationIsAllowed() throws Exception {
        AppDriver app = startRequest("General medicine by video");
        // The device position and its reverse-geocoded place are set before the Current Location
        // row is tapped.
        app.location(30.2672, -97.7431);
        app.geocode(30.2672, -97.7431, "Austin, Texas, US");
        app.type("state", "T");
        app.tap("Current Location");
        // Okay dismisses the explanation, then the permission prompt is denied, so no state is
        // taken from the location.
        app.tap("Okay");
        app.step("permission deny");
        assertFalse(app.texts().contains("Texas Current location"));

        app.tap("Current Location");
        app.step("permission allow");
        // Once permission is allowed, the geocoded place's state shows with the Current location
        // label.
        assertTrue(app.texts().contains("Texas Current location"));

        app.type("state", "New");
        assertTrue(app.texts().containsAll(Arrays.asList("New York", "New Jersey")));
        // After location was allowed, typing New lists only the matching states, unlike the
        // earlier test where Texas still appeared.
        assertFalse(app.texts().contains("Texas"));
    }

    @Test
    public void dermatologyByPhoneIsRefusedWithoutAPhoto() throws Exception {
        AppDriver app = startRequest("Dermatology by phone");
        untilPayment(app, "Osei", 0);
        // untilPayment's last Next is refused on the images-and-doctor screen because no photo was
        // added.
        assertEquals("ConsultationImagesPcp", app.screen().screen.name);
        assertTrue(app.texts().contains("At least 1 image is required for this type of visit"));
    }

    @Test
    public void theServerRefusesARequestWithoutWhereOrWhen() throws Exception {
        server = AppDriver.server();
        // Posts straight to the stub without the app. A body with a member and a state but no mode
        // must make the stub throw IllegalArgumentException.
        try {
            server.answer("POST", "screens/request_consult/create", "{\"logged_in_member_id\": 1001, \"state\": \"TX\"}", null);
            throw new AssertionError("a request without a mode was taken");
        } catch (IllegalArgumentException refused) {
            // The refused request is not stored.
            assertTrue(server.consultRequests("1001").isEmpty());
        }
    }
}
