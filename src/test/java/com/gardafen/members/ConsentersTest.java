/*
 * Drives the signed-in member's Settings screens through AppDriver against a StubServer. It covers
 * the authorized-consenter list, adding and editing a consenter, refusal of a duplicate phone,
 * phone formatting, a customer-service topic and a coworker invitation. Each test starts from
 * settings(), which creates the stub server, launches the app on it, signs in and opens Settings.
 * stopServer then stops that same server after the test. A screen change is awaited by name with
 * waitForScreen before texts are read, while taps that keep the current screen are checked at
 * once.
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
 * From the member's Settings: the authorized consenters (listed, added, edited on the stub server),
 * a customer-service topic, and an invitation for a coworker.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentersTest {

    /**
     * Set only inside settings(), so every test must call it before stopServer dereferences it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver settings() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Settings");
        return app;
    }

    private static void waitForScreen(AppDriver app, String name) {
        // Waits with a limit of 5000 for the named screen; the assertEquals after it turns a
        // timeout into a failure naming both the expected and the actual screen.
        app.waitFor(() -> name.equals(app.screen().screen.name), 5000);
        assertEquals(name, app.screen().screen.name);
    }

    private static void addConsenter(AppDriver app, String first, String last, String phone) {
        // Opens the add form from the consenters list, fills the three fields by their field names
        // and submits. It does not wait, so callers check either the list screen or the refusal
        // that follows.
        app.tap("Add an authorized consenter");
        app.type("first_nm", first);
        app.type("last_nm", last);
        app.type("phone_number", phone);
        app.tap("Add consenter");
    }

    @Test
    public void anAddedConsenterShowsInTheListWithTheMembersTwo() throws Exception {
        AppDriver app = settings();
        app.tap("Authorized consenters");
        // The member's two seeded consenters appear with phones formatted as area code in
        // parentheses, three digits, a dash and four digits.
        assertTrue(app.texts().containsAll(Arrays.asList("Rosa Lee", "(555) 201-3344", "Tom Baker", "(555) 310-7788")));

        // Typed as ten bare digits, 5552017788 is expected back as (555) 201-7788.
        addConsenter(app, "Maya", "Ortiz", "5552017788");
        waitForScreen(app, "AccountAuthorizedConsenters");
        assertTrue(app.texts().containsAll(Arrays.asList("Rosa Lee", "Tom Baker", "Maya Ortiz", "(555) 201-7788")));
    }

    @Test
    public void anEditedConsenterChangesInPlace() throws Exception {
        AppDriver app = settings();
        app.tap("Authorized consenters");
        app.tap("Tom Baker");
        waitForScreen(app, "AccountAuthorizedConsenterEdit");
        assertTrue(app.texts().containsAll(Arrays.asList("Tom", "Baker", "(555) 310-7788")));

        app.type("first_nm", "Thomas");
        // Typing an empty value first clears the field, so the new number replaces the old one
        // instead of being appended.
        app.type("phone_number", "");
        app.type("phone_number", "5553107799");
        app.tap("Save consenter");
        waitForScreen(app, "AccountAuthorizedConsenters");
        // the same consenter (its non_member_id went along), with the phone split into area code and number
        assertTrue(app.texts().containsAll(Arrays.asList("Rosa Lee", "Thomas Baker", "(555) 310-7799")));
        // Edited in place: the old name must be gone, so the save did not add a second entry.
        assertFalse(app.texts().contains("Tom Baker"));
    }

    @Test
    public void aPhoneAnotherConsenterHasIsRefusedUntilChanged() throws Exception {
        AppDriver app = settings();
        app.tap("Authorized consenters");
        // 5552013344 is the number already listed as (555) 201-3344, so the add is refused and the
        // new-consenter screen stays.
        addConsenter(app, "Maya", "Ortiz", "5552013344");
        assertEquals("AccountAuthorizedConsenterNew", app.screen().screen.name);
        assertTrue(app.texts().contains("Another authorized consenter has the phone number (555) 201-3344."));

        app.tap("OK");
        app.type("phone_number", "");
        app.type("phone_number", "5552017788");
        app.tap("Add consenter");
        waitForScreen(app, "AccountAuthorizedConsenters");
        assertTrue(app.texts().contains("Maya Ortiz"));
    }

    @Test
    public void aPastedPhoneLongerThanTenDigitsIsCutToTen() throws Exception {
        AppDriver app = settings();
        app.tap("Authorized consenters");
        app.tap("Add an authorized consenter");
        // Twelve digits are entered; only the first ten, 5552017788, are kept, and they format to
        // (555) 201-7788.
        app.type("phone_number", "555201778899");
        assertTrue(app.texts().contains("(555) 201-7788"));
    }

    @Test
    public void aCustomerServiceTopicIsConfirmedOnceChosen() throws Exception {
        AppDriver app = settings();
        app.tap("Customer service");
        app.type("details", "The app logs me out.");
        // Details alone are not enough: confirming before a category is chosen shows the error
        // instead of moving on.
        app.tap("Confirm topic");
        assertTrue(app.texts().contains("Missing category."));

        app.tap("OK");
        app.tap("App help");
        app.tap("Confirm topic");
        waitForScreen(app, "CustomerServiceRequested");
        // The requested screen echoes both the chosen category and the typed details.
        assertTrue(app.texts().containsAll(Arrays.asList("App help", "The app logs me out.")));
    }

    @Test
    public void aCoworkerIsInvited() throws Exception {
        AppDriver app = settings();
        app.tap("Refer a coworker");
        waitForScreen(app, "ReferACoworker");
        app.type("coworker_name", "Lena Park");
        app.type("coworker_email", "lena@example.org");
        app.tap("Send invitation");
        waitForScreen(app, "CoworkerReferred");
        assertTrue(app.texts().containsAll(Arrays.asList("Lena Park", "lena@example.org")));
    }
}
