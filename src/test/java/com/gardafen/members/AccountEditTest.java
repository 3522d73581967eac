/*
 * Drives the signed-in app through the screens that Settings opens: profile, emergency contact,
 * password and security question, payment card and invoices. Each test starts its own stub server
 * through openSettings, and stopServer stops it after the test. Values are checked by saving, then
 * reopening the screen and reading its field views by field name, so they show what came back from
 * the server and not what was typed.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.gardafen.members.sdk.views.FormFieldView2;

import io.card.payment.CardIOActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The member's account screens that Settings opens: each edits what the stub server stores. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {

    /**
     * Set by openSettings and stopped after each test.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A new server on a free port for each call, so one test never sees data that another test
     * stored.
     */
    private AppDriver openSettings() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Settings");
        return app;
    }

    /**
     * Reads the form field view registered under this field name on the top screen; the cast fails
     * if the name maps to another kind of view.
     */
    private static String value(AppDriver app, String field) {
        return ((FormFieldView2) app.screen().views.get(field)).getFieldValue();
    }

    @Test
    public void theProfileIsSavedAndShowsTheStoredValuesWhenOpenedAgain() throws Exception {
        AppDriver app = openSettings();
        app.tap("Profile");
        app.type("last_nm", "Okafor");
        // The field is emptied first, then gets the number with its punctuation.
        app.type("phone_faxes.0.phone_number", "");
        app.type("phone_faxes.0.phone_number", "(555) 123-4567");
        app.tap("Save profile");
        // A save the app accepts returns to Settings; staying on the profile screen would fail
        // here.
        assertEquals("Settings", app.screen().screen.name);
        // the avatar shows the saved name
        assertTrue(app.texts().contains("Ann Okafor"));

        app.tap("Profile");
        assertEquals("Okafor", value(app, "last_nm"));
        // the app sent the number split into area code and number
        assertEquals("5551234567", value(app, "phone_faxes.0.phone_number"));
    }

    @Test
    public void aPhoneNumberWithoutTenDigitsKeepsTheEmergencyContactUnsaved() throws Exception {
        AppDriver app = openSettings();
        app.tap("Emergency contact");
        // Three digits break the ten-digit rule; OK closes the error dialog before the field is
        // typed into again.
        app.type("phone_number", "555");
        app.tap("Save contact");
        assertTrue(app.texts().contains("Please enter a 10-digit phone number."));
        app.tap("OK");
        app.type("phone_number", "5559876543");
        app.tap("Save contact");
        assertEquals("Settings", app.screen().screen.name);

        app.tap("Emergency contact");
        assertEquals("5559876543", value(app, "phone_number"));
    }

    @Test
    public void aWrongCurrentPasswordIsRefusedTheRightOneChangesItThenTheQuestionIsSaved() throws Exception {
        AppDriver app = openSettings();
        app.tap("Password and security question");
        app.type("old_password", "wrong");
        app.type("password", "newpass99");
        app.type("password_confirmation", "newpass99");
        // The refused change leaves the new password and its confirmation typed, so only the
        // current password is typed again before the second try.
        app.tap("Change password");
        assertTrue(app.texts().contains("The current password is not right."));
        app.tap("OK");
        app.type("old_password", "care2day");
        app.tap("Change password");
        assertEquals("Settings", app.screen().screen.name);

        // the new password signs in, the old one no longer
        assertEquals(400, login("care2day"));
        assertEquals(200, login("newpass99"));

        // the screen opened again saves the security question, the empty password fields left out
        app.tap("Password and security question");
        app.type("verification_question", "Your first school?");
        app.type("verification_response", "Oak");
        app.tap("Save question");
        assertEquals("Settings", app.screen().screen.name);
        app.tap("Password and security question");
        assertEquals("Your first school?", value(app, "verification_question"));
        // The answer is not shown again; the screen shows a line naming the user whose answer is
        // saved.
        assertTrue(app.texts().contains("Answer saved for ann.lee"));
    }

    @Test
    public void thePasswordIsChangedAfterAnUnansweredQuestionWasRefused() throws Exception {
        AppDriver app = openSettings();
        app.tap("Password and security question");
        // Saving with no question typed is refused, and OK closes the error; the password change
        // on the same screen must still go through.
        app.tap("Save question");
        app.tap("OK");
        app.type("old_password", "care2day");
        app.type("password", "newpass99");
        app.type("password_confirmation", "newpass99");
        app.tap("Change password");
        assertEquals(200, login("newpass99"));
    }

    /** The status of a sign-in to the stub server as ann.lee. */
    private int login(String password) throws Exception {
        // Posts the sign-in straight to the stub server, not through the app; setDoOutput makes
        // the call a POST, and getResponseCode sends it and returns the status.
        HttpURLConnection call = (HttpURLConnection) new URL(server.url() + "/authentication/login").openConnection();
        call.setDoOutput(true);
        call.getOutputStream().write(("{\"username\": \"ann.lee\", \"password\": \"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        return call.getResponseCode();
    }

    @Test
    public void aScannedCardFillsTheCardFieldsAndIsSaved() throws Exception {
        AppDriver app = openSettings();
        app.tap("Payment card");
        // the card number's label is clear of the scan button in its row
        FormFieldView2 card = (FormFieldView2) app.screen().views.get("masked_card_number");
        // Hit rects are in the parent's coordinates, so the comparison holds only because the
        // label and the row's first child share that parent.
        Rect label = new Rect();
        Rect button = new Rect();
        card.labelView.getHitRect(label);
        ((ViewGroup) card.labelView.getParent()).getChildAt(0).getHitRect(button);
        assertFalse(Rect.intersects(label, button));
        app.tap("Scan card");
        // The asserted request codes pin the values the app uses for the camera permission and for
        // the scanner's result; changing either in the app fails these checks.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.screen().activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(23456, shadowOf(app.screen().activity).getLastRequestedPermission().requestCode);
        // Only after the host grants the camera does the app start the card scanner for a result.
        app.step("permission allow");
        assertEquals(CardIOActivity.class.getName(), shadowOf(app.screen().activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(67890, shadowOf(app.screen().activity).peekNextStartedActivityForResult().requestCode);
        // The scanner returns month 3 of 2029; the form shows the month padded to two digits,
        // "03".
        app.scan("4111111111111111", "3/2029");
        assertEquals("03", value(app, "exp_month"));
        assertEquals("2029", value(app, "exp_year"));

        app.tap("Save card");
        assertEquals("Settings", app.screen().screen.name);
        app.tap("Payment card");
        assertEquals("4111111111111111", value(app, "masked_card_number"));
        assertEquals("2029", value(app, "exp_year"));
    }

    @Test
    public void twoInvoicesAreListedAndOneOpens() throws Exception {
        AppDriver app = openSettings();
        app.tap("Invoices");
        assertTrue(app.texts().containsAll(Arrays.asList("Video visit", "Prescription refill")));
        app.tap("Prescription refill");
        // The invoice detail opens after its data arrives, so the main looper keeps running for up
        // to five seconds until that screen is on top.
        app.waitFor(() -> "InvoiceDetail".equals(app.screen().screen.name), 5000);
        assertTrue(app.texts().containsAll(Arrays.asList("Invoice INV-2107", "Total: $20.00", "Status: Due")));
    }
}
