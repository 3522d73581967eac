/*
 * Walks the member's lists from the signed-in home against a stub server. The tests cover paging,
 * row detail screens, empty lists, files handed to viewers, doctors added, edited and removed, a
 * case timeline, collapsible sections, care-team removal, and the provider search with filters.
 * Screens that load from the server appear asynchronously, so tests wait on screen names through
 * waitForScreen. viewed polls the activity's started intents until a view intent appears.
 * providers() cuts the shown texts down to the five known provider names, keeping the order in
 * which they appear on screen.
 */
package com.gardafen.members;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormBulletView;

import stub.StubServer;

/**
 * From the member's home: the lists of the server's screens and what their rows open (care guides,
 * consultations, files, doctors, the case timeline, the care team, behavioural-health providers).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Assigned in home; the After method stops it after each test.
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

    private static void waitForScreen(AppDriver app, String name) {
        // Polls for up to five seconds, then asserts, so a timeout fails with the expected and
        // actual screen names.
        app.waitFor(() -> name.equals(app.screen().screen.name), 5000);
        assertEquals(name, app.screen().screen.name);
    }

    /** The file the app handed to a viewer (waiting for the download), or null. */
    private static Intent viewed(AppDriver app) {
        // A one-element array lets the lambda pass out the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] viewed = new Intent[1];
        app.waitFor(() -> {
            // Each poll takes the next started activity, so a non-view intent is consumed and
            // skipped.
            Intent intent = shadowOf(MainActivity.instance).getNextStartedActivity();
            viewed[0] = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent : null;
            return viewed[0] != null;
        }, 5000);
        // Null when no view intent arrives within five seconds.
        return viewed[0];
    }

    @Test
    public void aListShowsTwentyRowsAPageAndARowOpensWithItsData() throws Exception {
        AppDriver app = home();
        app.tap("Care guides");
        // The first page ends before "Thyroid", and the more-results button shows its text
        // upper-cased.
        assertTrue(app.texts().containsAll(Arrays.asList("Allergies", "Sunburn", "Show more results".toUpperCase())));
        assertFalse(app.texts().contains("Thyroid"));

        // The next page adds later rows to the same list instead of replacing the first page.
        app.tap("Show more results");
        assertTrue(app.texts().containsAll(Arrays.asList("Thyroid", "Weight")));
        app.tap("Back pain");
        waitForScreen(app, "CareGuide");
        assertTrue(app.texts().containsAll(Arrays.asList("Back pain", "How to care for back pain at home, and when to see a doctor.")));
        // a detail field with no value is left out
        assertFalse(app.texts().contains("Read more"));
    }

    @Test
    public void aRowsOwnDocumentActionOpensItsFileInAViewer() throws Exception {
        AppDriver app = home();
        app.tap("Care guides");
        app.tap("Asthma");
        Intent intent = viewed(app);
        // A row with its own document opens that file straight away, through the app's file
        // provider, instead of opening a detail screen.
        assertEquals("application/pdf", intent.getType());
        assertEquals("com.gardafen.members.fileprovider", intent.getData().getAuthority());
    }

    @Test
    public void anEmptyListShowsItsMessage() throws Exception {
        AppDriver app = home();
        app.tap("Saved care guides");
        // The empty-list message appears only on a list that has no rows.
        assertTrue(app.texts().contains("You have saved no care guides yet."));
        app.back();
        app.tap("Care guides");
        // A list that has rows does not show its own empty message.
        assertFalse(app.texts().contains("No care guides yet."));
    }

    @Test
    public void aConsultationOpensWithItsDoctorDiagnosisAndRx() throws Exception {
        AppDriver app = home();
        app.tap("Consultation history");
        assertTrue(app.texts().containsAll(Arrays.asList("General Medical", "11/02/2026", "Dermatology", "Contact dermatitis", "09/14/2026")));
        // A row can join its diagnosis and a note line into one text, separated by a newline.
        assertTrue(app.texts().contains("Acute sinusitis\nAuthorized Excuse Note Available"));

        app.tap("General Medical");
        waitForScreen(app, "ConsultationDetail");
        // Prescriptions show as one text, each drug on its own line after a dash.
        assertTrue(app.texts().containsAll(Arrays.asList("Ann Lee", "Maria Gomez", "- Amoxicillin 500 mg\n- Saline nasal spray", "EXCUSE NOTE")));
        app.back();
        app.tap("Dermatology");
        waitForScreen(app, "ConsultationDetail");
        // no Rx and no excuse note: their fields are left out
        assertTrue(app.texts().contains("Owen Reed"));
        assertFalse(app.texts().contains("Rx prescribed"));
        assertFalse(app.texts().contains("EXCUSE NOTE"));
        app.back();
        // The history screen also has a button that opens the consultation members screen.
        app.tap("Speak to a Doctor");
        waitForScreen(app, "ConsultationMembers");
    }

    @Test
    public void aFileIsWrittenFromItsContentUnderItsNameAndHandedToAViewer() throws Exception {
        AppDriver app = home();
        app.tap("My files");
        assertTrue(app.texts().containsAll(Arrays.asList("Asthma action plan.pdf", "Lab results.pdf")));
        app.tap("Lab results.pdf");
        Intent intent = viewed(app);
        assertEquals("application/pdf", intent.getType());
        // The viewer gets a content URI under the provider's authority, with the space in the file
        // name percent-encoded in the last segment.
        assertTrue(intent.getData().toString().startsWith("content://com.gardafen.members.fileprovider/"));
        assertTrue(intent.getData().toString().endsWith("/Lab%20results.pdf"));
        // The read grant flag lets the viewer open a file that the app's provider owns.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cached copy must match the stub server's data file byte for byte, so the content was
        // written unchanged under its own name.
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/members/1001/files/Lab results.pdf")),
                java.nio.file.Files.readAllBytes(new java.io.File(MainActivity.instance.getCacheDir(), "shared/Lab results.pdf").toPath()));
    }

    @Test
    public void aDoctorOpensWithACallButtonAndIsEdited() throws Exception {
        AppDriver app = home();
        app.tap("My doctors");
        // A doctor's row subtitle joins the specialty (with a trailing space), the phone and the
        // role, separated by newlines.
        assertTrue(app.texts().containsAll(Arrays.asList("Helen Park", "Family Medicine \n(555) 420-1100\nPrimary Care Physician", "Samuel Osei")));
        app.tap("Helen Park");
        waitForScreen(app, "DoctorDetail");
        assertTrue(app.texts().containsAll(Arrays.asList("Family Medicine", "(555) 420-1199")));
        // The call permission is granted first, so the tap goes straight to a call intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The phone button is tapped by its full label, while the call's data carries only the
        // phone as shown.
        app.tap("(555) 420-1100 +12");
        Intent call = shadowOf(MainActivity.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(555) 420-1100", call.getData().toString());

        app.tap("Edit doctor");
        waitForScreen(app, "DoctorEdit");
        app.type("first_nm", "Helena");
        app.tap("Save doctor");
        // Saving returns to the list, which shows the edited name and no longer shows the old one.
        waitForScreen(app, "DoctorsList");
        assertTrue(app.texts().containsAll(Arrays.asList("Helena Park", "Samuel Osei")));
        assertFalse(app.texts().contains("Helen Park"));
    }

    @Test
    public void aDoctorIsAddedOnceItsPhoneIsWholeAndOneRemoved() throws Exception {
        AppDriver app = home();
        app.tap("My doctors");
        app.tap("Add a Doctor");
        app.type("first_nm", "Lena");
        app.type("last_nm", "Fox");
        // Seven digits lack an area code, so adding is refused with the ten-digit message.
        app.type("phone_faxes.0.phone_number", "4201234");
        app.tap("Add doctor");
        assertTrue(app.texts().contains("Please enter the doctor's phone with its area code: ten digits."));
        app.tap("OK");
        // The field is emptied first, so the new number replaces the old digits instead of being
        // added to them.
        app.type("phone_faxes.0.phone_number", "");
        app.type("phone_faxes.0.phone_number", "5551239876");
        app.tap("Add doctor");
        waitForScreen(app, "DoctorsList");
        // The new doctor's phone is listed in its formatted shape, with the area code in
        // parentheses.
        assertTrue(app.texts().containsAll(Arrays.asList("Helen Park", "Samuel Osei", "Lena Fox", "(555) 123-9876")));

        app.tap("Samuel Osei");
        app.tap("Edit doctor");
        // Removing a doctor from its edit screen returns to the list without that doctor.
        app.tap("Remove doctor");
        waitForScreen(app, "DoctorsList");
        assertTrue(app.texts().containsAll(Arrays.asList("Helen Park", "Lena Fox")));
        assertFalse(app.texts().contains("Samuel Osei"));
    }

    @Test
    public void aCaseShowsItsStatusesAsBulletsJoinedByALine() throws Exception {
        AppDriver app = home();
        app.tap("My case");
        // Status numbers, titles and dates show as separate texts.
        assertTrue(app.texts().containsAll(Arrays.asList("1", "Case received", "11/20/2026", "3", "Specialist review in progress", "4", "Report to you and your doctor")));
        int bullets = 0;
        for (int i = 0; i < app.screen().contentLayout.getChildCount(); i++) {
            // Counts only the direct children that are bullets, one per status, which makes four
            // here.
            bullets += app.screen().contentLayout.getChildAt(i) instanceof FormBulletView ? 1 : 0;
        }
        assertEquals(4, bullets);
        // the line from the first marker to the last is drawn once the screen shows
        assertTrue(((DrawableLinearLayout) app.screen().contentLayout).drawListener != null);
    }

    @Test
    public void aSectionOpensToShowAllOfItsText() throws Exception {
        AppDriver app = home();
        app.tap("My coverage");
        TextView text = (TextView) app.find("Send photos of a skin concern and get a plan from a dermatologist within two business days.");
        // Collapsed, the section shows one line; a tap on its title opens it to unlimited lines,
        // and a second tap closes it again.
        assertEquals(1, text.getMaxLines());
        app.tap("Dermatology");
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        app.tap("Dermatology");
        assertEquals(1, text.getMaxLines());
    }

    @Test
    public void aCareTeamMemberOpensAndIsRemovedFromTheList() throws Exception {
        AppDriver app = home();
        app.tap("My care team");
        assertTrue(app.texts().containsAll(Arrays.asList("Dr. Maria Gomez", "Jonah Wells, LCSW", "Next visit on 12/21/2026")));
        // one member opened first: the one opened next is the one removed
        app.tap("Dr. Maria Gomez");
        waitForScreen(app, "CareTeamProfileDetailScreen");
        app.back();
        app.tap("Jonah Wells, LCSW");
        waitForScreen(app, "CareTeamProfileDetailScreen");
        assertTrue(app.texts().containsAll(Arrays.asList("Therapist", "Jonah helps with stress, anxiety and sleep.")));
        // its first row, the name, shows below the bar, not under it
        int[] name = new int[2];
        app.find("Name").getLocationInWindow(name);
        // The row's window position must be at least the bar's height, so the row starts below the
        // bar.
        assertTrue(name[1] >= app.screen().navigator.getNavBar().getHeight());

        app.tap("Remove from my care team");
        waitForScreen(app, "CareTeam");
        assertTrue(app.texts().contains("Dr. Maria Gomez"));
        assertFalse(app.texts().contains("Jonah Wells, LCSW"));
        // the server keeps it removed
        app.back();
        // Reopening the list loads it again, and the removed member stays gone.
        app.tap("My care team");
        assertFalse(app.texts().contains("Jonah Wells, LCSW"));
    }

    /**
     * The five providers in the list's default order; providers() checks shown texts against it.
     */
    private static final List<String> PROVIDERS = Arrays.asList("Dr. Rosa Alvarez, PsyD", "Marcus Reed, LCSW",
            "Dr. Priya Natarajan, MD", "Elena Sokolova, LMFT", "Daniel Kim, LPC");

    /** The providers listed, in their order. */
    private static List<String> providers(AppDriver app) {
        // Works on a copy so that retainAll keeps the shown order while dropping every text that
        // is not a provider name.
        List<String> shown = new ArrayList<>(app.texts());
        shown.retainAll(PROVIDERS);
        return shown;
    }

    @Test
    public void providersAreSearchedFilteredAndResetAndOneOpensItsProfile() throws Exception {
        AppDriver app = home();
        app.tap("Therapists");
        assertEquals(PROVIDERS, providers(app));
        app.tap("Search and filter");
        app.type("search_field", "therap");
        // Searching for "therap" matches two providers in any order, so the test compares them as
        // sets.
        assertEquals(new HashSet<>(Arrays.asList("Marcus Reed, LCSW", "Elena Sokolova, LMFT")), new HashSet<>(providers(app)));
        // Clears the search so that it does not narrow the filter results that follow.
        app.type("search_field", "");

        app.tap("Filters");
        waitForScreen(app, "ConsultationBhNewProviderFilter");
        app.tap("Spanish");
        app.tap("Accepts video visits");
        app.tap("Apply filters");
        waitForScreen(app, "ConsultationBhNewProviderList");
        // The summary names the video filter and counts the languages chosen.
        assertTrue(app.texts().contains("Filters: Accepts video, 1 language"));
        // both filters matched first; one matched, in any order; none matched or not accepting patients: left out
        List<String> shown = providers(app);
        assertEquals("Dr. Rosa Alvarez, PsyD", shown.get(0));
        assertEquals(new HashSet<>(Arrays.asList("Marcus Reed, LCSW", "Elena Sokolova, LMFT")), new HashSet<>(shown.subList(1, 3)));
        assertEquals(3, shown.size());

        app.tap("Filters");
        waitForScreen(app, "ConsultationBhNewProviderFilter");
        app.tap("Reset filters");
        // Resetting asks for confirmation before it clears anything.
        assertTrue(app.texts().contains("Are you sure?"));
        app.tap("Reset");
        waitForScreen(app, "ConsultationBhNewProviderList");
        // After the reset, all five providers show again, including the one that takes no new
        // patients.
        assertEquals(5, providers(app).size());
        assertFalse(app.texts().contains("Filters: Accepts video, 1 language"));

        app.tap("Marcus Reed, LCSW");
        waitForScreen(app, "ConsultationBhProviderProfile");
        assertTrue(app.texts().contains("Marcus works with stress, sleep and work troubles."));
    }

    @Test
    public void aFilterRanksMatchesDropsProvidersNotAcceptingAndPutsPsychiatristsLast() throws Exception {
        AppDriver app = home();
        app.tap("Therapists");
        app.tap("Search and filter");
        app.type("search_field", "zzz");
        // A search with no match shows the empty message, with a hint on its second line, and no
        // provider rows.
        assertTrue(app.texts().contains("No available providers found.\nTry changing your search term or filters."));
        assertTrue(providers(app).isEmpty());
        app.type("search_field", "");

        app.tap("Filters");
        app.tap("English");
        app.tap("Tamil");
        app.tap("Apply filters");
        waitForScreen(app, "ConsultationBhNewProviderList");
        // Two languages chosen in one filter are counted together in the summary.
        assertTrue(app.texts().contains("Filters: 2 languages"));
        // one rank for the two languages of one filter; the psychiatrist last; Daniel Kim takes no new patients
        List<String> shown = providers(app);
        // Four of the five providers remain, with the psychiatrist placed last.
        assertEquals(4, shown.size());
        assertEquals("Dr. Priya Natarajan, MD", shown.get(3));
        assertFalse(shown.contains("Daniel Kim, LPC"));

        // the filter screen opens with what was applied, and with nothing once reset
        app.tap("Filters");
        waitForScreen(app, "ConsultationBhNewProviderFilter");
        // The filter screen shows the applied languages joined by a comma as the filter's value.
        assertTrue(app.texts().contains("English, Tamil"));
        app.tap("Reset filters");
        app.tap("Reset");
        waitForScreen(app, "ConsultationBhNewProviderList");
        app.tap("Filters");
        waitForScreen(app, "ConsultationBhNewProviderFilter");
        assertFalse(app.texts().contains("English, Tamil"));
    }
}
