/*
 * Drives the app through a signed-in member's medical history against a stub server, and checks
 * both what the screen shows and what the server stored. Every test starts with history(), which
 * starts the server, launches the app, signs in and opens the history. The server is kept in a
 * field so the @After method can stop it. addMedication runs the search modal and the dosage form
 * for one drug. serverScreens reads the member's screens back from the server, so a test can tell
 * a saved change from one that was only shown.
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
 * The medical history from the member's home: medications and drug allergies added through the
 * search modals (the stub server's drug and allergy lists) and their forms, a food allergy by
 * hand, leaving with changes, saving.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalHistoryTest {

    /**
     * Set only by history(), so each test must call it before anything else, or stopServer meets a
     * null field.
     */
    private StubServer server;

    /**
     * Runs after every test, so the next test's history() starts a fresh server.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The order matters: the server exists before the app is launched against it, and the sign-in
     * comes before the home's "Medical history" button can be tapped.
     */
    private AppDriver history() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Medical history");
        return app;
    }

    /**
     * Adds one drug from the search results. The term typed must list the exact drug title tapped
     * next, and quantity and frequency come back on the history row as "quantity, frequency".
     */
    private static void addMedication(AppDriver app, String term, String drug, String quantity, String frequency) {
        app.tap("Add new medication");
        app.type("medication_search", term);
        // Checks that typing the term put the screen's second field, the autocomplete list, in
        // place before a result is tapped from it.
        assertEquals("Medication Autocomplete", app.screen().screen.fields.get(1).title);
        app.tap(drug);
        app.type("medication_dosage", quantity);
        app.type("medication_frequency", frequency);
        app.tap("Add medication");
    }

    /** The member's screens as the stub server gives them at the next sign-in. */
    private String serverScreens() throws Exception {
        // Asks the stub server directly, for member 1001, rather than through the app, so the
        // answer reflects only what the server has stored.
        return server.answer("POST", "screens/logged_in_background_download", "{\"logged_in_member_id\": \"1001\"}", null);
    }

    @Test
    public void medicationsAndAllergiesAreAddedAndSaved() throws Exception {
        AppDriver app = history();
        addMedication(app, "metf", "Metformin 500 mg tablet", "1 tablet", "Twice a day");
        addMedication(app, "ator", "Atorvastatin 20 mg tablet", "2 tablets", "At night");
        app.tap("Add new allergy");
        app.tap("Drug");
        app.type("allergy_search", "sulfa");
        // Both drugs whose names hold "sulfa" are listed, so the tap below picks one of several
        // results.
        assertTrue(app.texts().containsAll(Arrays.asList("Sulfamethoxazole", "Sulfasalazine")));
        app.tap("Sulfamethoxazole");
        app.type("allergy_reaction", "Rash");
        app.tap("Add allergy");
        app.tap("Add new allergy");
        app.tap("Food/Other");
        app.type("allergy_reactantName", "Peanuts");
        app.type("allergy_reaction", "Swelling");
        app.tap("Add allergy");
        // Each "Add" modal closes back onto the history, with nothing saved yet.
        assertEquals("MyMedicalHistory", app.screen().screen.name);
        // Rows show the title upper-cased, a line break, then the form's text. The lisinopril and
        // penicillin rows are the member's own, shown next to the new ones.
        assertTrue(app.texts().containsAll(Arrays.asList("LISINOPRIL 10 MG TABLET\n1 tablet, Once a day", "METFORMIN 500 MG TABLET\n1 tablet, Twice a day",
                "ATORVASTATIN 20 MG TABLET\n2 tablets, At night", "PENICILLIN\nHives", "SULFAMETHOXAZOLE\nRash", "PEANUTS\nSwelling")));

        // Save is what sends the entries; the app then returns to the member's home.
        app.tap("Save");
        assertEquals("MemberHome", app.screen().screen.name);
        // the server stored the entries under the keys the screen built, after the member's own
        String screens = serverScreens();
        // With one medication of the member's own and metformin before it, atorvastatin is the
        // third medication and takes index 2. In the same way, the allergies go penicillin, then
        // 1, then 2.
        assertTrue(screens.contains("{\"name\": \"ehr.medications.2.actively_taking_flg\", \"type\": \"cellWithSubtitle\", \"title\": \"Atorvastatin 20 mg tablet\", \"text\": \"2 tablets, At night\""));
        assertTrue(screens.contains("{\"name\": \"ehr.allergies.1.current_allergy_flg\", \"type\": \"cellWithSubtitle\", \"title\": \"Sulfamethoxazole\", \"text\": \"Rash\""));
        assertTrue(screens.contains("{\"name\": \"ehr.allergies.2.current_allergy_flg\", \"type\": \"cellWithSubtitle\", \"title\": \"Peanuts\", \"text\": \"Swelling\""));
    }

    @Test
    public void aSearchWithNoMatchShowsTheMessage() throws Exception {
        AppDriver app = history();
        app.tap("Add new medication");
        app.type("medication_search", "zzz");
        // A term with no match brings up a message instead of a list.
        assertTrue(app.texts().contains("Record not found."));
        // Dismissing the message leaves the search field usable, as the next search shows.
        app.tap("OK");
        app.type("medication_search", "met");
        // "met" matches two drugs, so the list holds more than one result.
        assertTrue(app.texts().containsAll(Arrays.asList("Metformin 500 mg tablet", "Metoprolol 25 mg tablet")));
    }

    @Test
    public void aFoodAllergyNeedsWhatItIsTo() throws Exception {
        AppDriver app = history();
        app.tap("Add new allergy");
        app.tap("Food/Other");
        // The reactant name is left empty on purpose; only the reaction is filled in.
        app.type("allergy_reaction", "Swelling");
        app.tap("Add allergy");
        // Refused, the form stays open with its fields marked instead of closing onto the history.
        assertEquals("AddAllergyOther", app.screen().screen.name);
        assertTrue(app.texts().contains("Please check the highlighted fields."));
    }

    @Test
    public void leavingWithChangesAsksFirstAndDiscardsThem() throws Exception {
        AppDriver app = history();
        addMedication(app, "metf", "Metformin 500 mg tablet", "1 tablet", "Twice a day");
        // With an unsaved medication on the screen, back asks before leaving rather than leaving
        // at once.
        app.back();
        assertTrue(app.texts().contains("Are you sure you want to leave?"));
        // Cancel keeps the member on the history, with the change still there.
        app.tap("Cancel");
        assertEquals("MyMedicalHistory", app.screen().screen.name);
        app.back();
        // OK leaves and drops the change.
        app.tap("OK");
        assertEquals("MemberHome", app.screen().screen.name);

        // nothing was kept: opened again, it shows the history as it was, and back leaves at once
        app.tap("Medical history");
        // The reopened history is built without the dropped medication.
        assertFalse(app.texts().contains("METFORMIN 500 MG TABLET\n1 tablet, Twice a day"));
        // No unsaved change remains, so a single back reaches the home without a prompt.
        app.back();
        assertEquals("MemberHome", app.screen().screen.name);
        // The server never received the medication either.
        assertFalse(serverScreens().contains("Metformin"));
    }
}
