/*
 * Drives the contact-details form through AppDriver against a stub server. Each test opens the
 * form from the first screen, types values into named fields, taps the save button, and checks
 * which screen and texts follow. Local validation errors show as a dialog and as error icons on
 * the failing fields. The nickname is also checked on the server, and the field keeps that result
 * as its async validation error. openForm sets the server field that stopServer stops after each
 * test, so every test calls openForm before anything that uses server.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.views.FormFieldView2;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The contact form that the home screen opens: filled, checked and sent to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

    /**
     * Assigned only in openForm; the After method stops whatever it holds once the test ends.
     */
    private StubServer server;

    @After
    public void stopServer() {
        // Runs after every test, including the one that stops the server itself partway through.
        server.stop();
    }

    private AppDriver openForm() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.tap("Your contact details");
        // Fails at once if tapping the contact-details button did not land on the form, so later
        // failures point at the form itself.
        assertEquals("ContactDetails", app.screen().screen.name);
        return app;
    }

    private static FormFieldView2 field(AppDriver app, String name) {
        // The screen keeps its views by field name; the cast holds for the form's input fields,
        // which are the only names passed here.
        return (FormFieldView2) app.screen().views.get(name);
    }

    /** Types the values in; typing waits long enough for the nickname's check on the server. */
    private static void fill(AppDriver app, String fullName, String email, String phone, String nickname) {
        app.type("full_name", fullName);
        app.type("email", email);
        app.type("phone", phone);
        app.type("nickname", nickname);
    }

    @Test
    public void aFilledFormReachesTheNextScreenWithTheValuesTheServerStored() throws Exception {
        AppDriver app = openForm();
        fill(app, "Ana Lima", "ana@example.org", "5551234567", "ana_l");

        app.tap("Save details");
        // Saving goes through the server, so the test polls for up to five seconds for the next
        // screen instead of asserting straight after the tap.
        app.waitFor(() -> "ContactSaved".equals(app.screen().screen.name), 5000);

        assertEquals("ContactSaved", app.screen().screen.name);
        // the phone as the field formatted it
        assertTrue(app.texts().containsAll(Arrays.asList("We saved your details.", "Ana Lima", "ana@example.org", "(555) 123-4567", "ana_l")));
    }

    @Test
    public void aValidationErrorShowsOnTheFieldAndClearsWhenFixed() throws Exception {
        AppDriver app = openForm();
        // A one-word full name and an email with nothing after the at sign both fail the local
        // checks, while the ten-digit phone passes.
        fill(app, "Ana", "ana@", "5551234567", "ana_l");

        app.tap("Save details");
        // A failed local check keeps the member on the form and names the first failing field's
        // problem in the dialog.
        assertEquals("ContactDetails", app.screen().screen.name);
        assertTrue(app.texts().contains("Please enter your first and last name."));
        assertTrue(field(app, "full_name").errorIcon.isShown());
        assertTrue(field(app, "email").errorIcon.isShown());
        assertFalse(field(app, "phone").errorIcon.isShown());

        // The error dialog is dismissed first so the typing reaches the field underneath.
        app.tap("OK");
        app.type("full_name", "Ana Lima");
        // Fixing one field clears its icon straight away, while the still-wrong email keeps its
        // icon.
        assertFalse(field(app, "full_name").errorIcon.isShown());
        assertTrue(field(app, "email").errorIcon.isShown());

        app.tap("Save details");
        // With only the email still wrong, the dialog shows the general message rather than the
        // name's own.
        assertTrue(app.texts().contains("Please check the highlighted fields."));
        app.tap("OK");
        app.type("email", "ana@example.org");
        app.tap("Save details");
        app.waitFor(() -> "ContactSaved".equals(app.screen().screen.name), 5000);
        assertEquals("ContactSaved", app.screen().screen.name);
    }

    @Test
    public void aNicknameTheServerRefusesShowsItsMessageUntilChanged() throws Exception {
        AppDriver app = openForm();
        fill(app, "Ana Lima", "ana@example.org", "5551234567", "Admin");
        // The server's answer to the nickname check arrives asynchronously, so the test polls the
        // field until an error is stored.
        app.waitFor(() -> field(app, "nickname").getAsyncValidationError() != null, 5000);
        assertEquals("That nickname is taken.", field(app, "nickname").getAsyncValidationError());

        // A stored server error blocks saving like a local one, and the dialog repeats the
        // server's message.
        app.tap("Save details");
        assertEquals("ContactDetails", app.screen().screen.name);
        assertTrue(app.texts().contains("That nickname is taken."));

        app.tap("OK");
        app.type("nickname", "ana_l");
        // Typing a new nickname starts a new check, and its passing answer clears the stored
        // error.
        app.waitFor(() -> field(app, "nickname").getAsyncValidationError() == null, 5000);
        assertNull(field(app, "nickname").getAsyncValidationError());
        app.tap("Save details");
        app.waitFor(() -> "ContactSaved".equals(app.screen().screen.name), 5000);
        assertTrue(app.texts().contains("ana_l"));
    }

    @Test
    public void aCheckThatCannotReachTheServerAsksToTryAgain() throws Exception {
        AppDriver app = openForm();
        // Stopping the server before typing makes the nickname check fail to connect; the After
        // method calls stop again afterwards.
        server.stop();
        fill(app, "Ana Lima", "ana@example.org", "5551234567", "ana_l");
        app.waitFor(() -> field(app, "nickname").getAsyncValidationError() != null, 5000);

        // A check that cannot connect is stored on the field as a generic retry message, and
        // saving is blocked just as for a refusal.
        assertEquals("Your request could not be completed. Please try again.", field(app, "nickname").getAsyncValidationError());
        app.tap("Save details");
        assertEquals("ContactDetails", app.screen().screen.name);
        assertTrue(app.texts().contains("Your request could not be completed. Please try again."));
    }
}
