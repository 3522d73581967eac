/*
 * Exercises the work that runs behind the screens. This covers analytics hits recorded by the stub
 * server, the Play services root check, container accessibility, keyboard focus order, dialogs,
 * fonts, reveal animations, attachment pickers, and background images. hits() turns the server's
 * records into readable strings, and tests poll them through received and waitFor because hits
 * arrive asynchronously. The root-check test reads the check's success and failure listeners by
 * reflection and calls them directly with responses that it builds. first walks the view tree
 * depth first to find views by type or field where the driver has no lookup.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioButton;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.fieldfactory.FieldContainerView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.FloatingActionButtonField;
import com.gardafen.members.sdk.views.RevealLayout;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import safetynet.SafetyNetRootCheck;

import stub.StubServer;

/** The parts that run behind the screens: analytics, the root check, and the views and helpers joined to their jobs. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    /**
     * Each test assigns it, either in signedIn or directly; the After method stops it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver signedIn() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        return app;
    }

    /** The hits received: the page of each view, "category/action" of each event. */
    private List<String> hits() {
        // Hits keep the order in which the server received them, so tests can compare positions
        // with indexOf.
        List<String> hits = new ArrayList<>();
        for (Map<String, Object> hit : server.hits()) {
            // Every hit must carry site id "1", so a hit sent to another site fails the test even
            // if its content matches.
            assertEquals("1", hit.get("idsite"));
            // A hit with an event action becomes "category/action", and any other hit becomes its
            // page name, so a menu tap reads "Menu/My visits" and a page view reads
            // "MemberVisits".
            hits.add(hit.get("e_a") != null ? hit.get("e_c") + "/" + hit.get("e_a") : (String) hit.get("action_name"));
        }
        return hits;
    }

    @Test
    public void screensViewedAndMenuTapsReachTheTrackerOfTheSite() throws Exception {
        AppDriver app = signedIn();
        app.swipe();
        app.tap("My visits");
        // Waits for both the menu event and the page view it leads to; each poll rebuilds the list
        // from the server.
        app.waitFor(() -> hits().contains("Menu/My visits") && hits().contains("MemberVisits"), 5000);

        List<String> hits = hits();
        // The whole list is the failure message, so a failing run shows every hit received.
        assertTrue(hits.toString(), hits.contains("Login"));
        // The home page view is recorded before the menu tap event.
        assertTrue(hits.toString(), hits.indexOf("MemberHome") < hits.indexOf("Menu/My visits"));
        assertTrue(hits.toString(), hits.contains("MemberVisits"));
    }

    /** Whether a hit's page or event starts with the given text. */
    private boolean received(String start) {
        // A prefix match lets a test check category and action while ignoring whatever the event
        // carries after them.
        return hits().stream().anyMatch(hit -> hit.startsWith(start));
    }

    /** Play services' attestation answer of a JWS (null: an answer without one). */
    private static SafetyNetApi.AttestationResponse answer(String jws) {
        // Builds a response whose result is a dynamic proxy: getJwsResult returns the given JWS
        // and every other method returns null.
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
        // the library's result type (its AttestationResult), named by its obfuscated name
        response.setResult((SafetyNetApi.zza) Proxy.newProxyInstance(SafetyNetApi.class.getClassLoader(), new Class<?>[] {SafetyNetApi.zza.class},
                (proxy, method, args) -> method.getName().equals("getJwsResult") ? jws : null));
        return response;
    }

    @Test
    public void theRootCheckReportsEachAttestationAnswerAndWarnsOfAnUnsafeDevice() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        // Play services are not on the device: the check says so as it starts
        app.waitFor(() -> received("notifications/root_check_not_available/"), 5000);
        // Repeats the wait's condition as an assertion with the hit list as its message, so a
        // timeout shows what did arrive.
        assertTrue(hits().toString(), received("notifications/root_check_not_available/"));

        // Play services' answers, as their task hands them to the check
        SafetyNetRootCheck check = MainActivity.instance.rootCheck;
        // Both listeners are private fields of the check, read by reflection and called directly
        // the way a finished task would call them.
        OnSuccessListener<SafetyNetApi.AttestationResponse> success = ReflectionHelpers.getField(check, "attestationCallback");
        OnFailureListener failure = ReflectionHelpers.getField(check, "errorCallback");
        // A network-error failure is reported with the status code name and message at the end of
        // the event, as "…/NETWORK_ERROR: offline".
        failure.onFailure(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, "offline")));
        // A null response and a response whose JWS is null are reported as separate events.
        success.onSuccess(null);
        success.onSuccess(answer(null));
        // Waits for the last of the three events, then checks the other two, which were sent
        // before it.
        app.waitFor(() -> received("notifications/root_check_jws_result_null/"), 5000);
        assertTrue(hits().stream().anyMatch(hit -> hit.startsWith("notifications/root_check_failure/") && hit.endsWith("/NETWORK_ERROR: offline")));
        assertTrue(received("notifications/root_check_response_null/"));
        // None of these three answers leaves a security warning pending.
        assertFalse(MainActivity.instance.rootCheckPending);

        // a JWS whose certificate is no certificate: the device is taken as rooted, the warning waits for the member
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        // The JWS has header, payload and signature parts, each in URL-safe base64 without
        // padding; the payload claims a profile match, yet the bad certificate still counts as
        // rooted.
        success.onSuccess(answer(base64.encodeToString("{\"alg\":\"RS256\",\"x5c\":[\"AAAA\"]}".getBytes()) + "." + base64.encodeToString("{\"ctsProfileMatch\":true}".getBytes()) + ".c2ln"));
        // settle lets the posted warning dialog appear before its texts are read.
        app.settle();
        assertTrue(app.texts().containsAll(Arrays.asList("Security warning", "This device may not be secure", "Continue anyway", "Exit")));
        // The warning stays pending until the member answers it.
        assertTrue(MainActivity.instance.rootCheckPending);
        // Continuing clears the pending flag and closes the dialog; it also sends a button event
        // besides the rooted-device notification.
        app.tap("Continue anyway");
        assertFalse(MainActivity.instance.rootCheckPending);
        assertFalse(app.texts().contains("Security warning"));
        app.waitFor(() -> received("rooted_device_notification/Continue Button Pressed"), 5000);
        assertTrue(received("notifications/rooted_device/"));
        assertTrue(received("rooted_device_notification/Continue Button Pressed"));
    }

    @Test
    public void aContainerOfFieldsIsReadAsOneWithItsFieldsTexts() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.swipe();
        app.tap("About the service");
        assertTrue(app.texts().contains("Open every day, day and night"));

        // obtain gives an empty node, which onInitializeAccessibilityNodeInfo fills from the
        // container found by its field name "hours".
        AccessibilityNodeInfoCompat info = AccessibilityNodeInfoCompat.obtain();
        ViewCompat.onInitializeAccessibilityNodeInfo(first(MainActivity.instance.getWindow().getDecorView(), v -> v instanceof FieldContainerView && "hours".equals(((FieldContainerView) v).getField().name)), info);
        // The container is announced as one node: its description is "Container" and its fields'
        // text becomes its state description.
        assertEquals("Container", info.getContentDescription().toString());
        assertEquals("Open every day, day and night", info.getStateDescription().toString());
    }

    /** The text fields have their height as drawn with the native graphics, as on a device (a field of no size takes no focus). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nextAndTabMoveToTheNextFieldThatIsNotLockedAndShiftTabBack() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.tap("Your contact details");
        app.type("full_name", "Ana Lima");
        // Next from the full name moves focus to the email field.
        app.key("full_name", "next");
        assertEquals("email", app.focused());
        // past the locked country and the button beside it
        app.key("email", "next");
        assertEquals("phone", app.focused());
        // Shift-tab goes back one field and tab goes forward one field, the same as next.
        app.key("phone", "shift-tab");
        assertEquals("email", app.focused());
        app.key("email", "tab");
        assertEquals("phone", app.focused());
    }

    @Test
    public void aboutOpensWithItsDefaultDialogWhichGotItCloses() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.swipe();
        app.tap("About the service");
        // The about screen opens with its default dialog shown over the content.
        assertTrue(app.texts().containsAll(Arrays.asList("New: visits in Spanish, every day.", "GOT IT")));
        app.tap("Got it");
        // Got it closes only the dialog; the screen's own content stays.
        assertFalse(app.texts().contains("New: visits in Spanish, every day."));
        assertTrue(app.texts().contains("Open every day, day and night"));
    }

    /** The card's rows are laid out as drawn with the native graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutShowsItsPricesInACardAndItsFloatingButtonOpensSignIn() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.swipe();
        app.tap("About the service");
        app.tap("Got it");
        List<String> texts = app.texts();
        assertTrue(texts.containsAll(Arrays.asList("Video visit", "Phone visit")));
        // Each price comes straight after its visit type in the text order, so the card pairs a
        // label with its value row by row.
        assertEquals(texts.indexOf("Video visit") + 1, texts.indexOf("$0 with your plan"));
        assertTrue(app.screen().views.get("prices") instanceof widgets.FieldView);
        // A positive width shows that the row was really laid out, which depends on the native
        // graphics mode.
        assertTrue(app.find("$0 with your plan").getWidth() > 0);

        View fab = app.find("Sign in");
        // The floating button must be fully opaque, not partway through a fade, before it is
        // tapped.
        assertTrue(fab instanceof FloatingActionButtonField && fab.getAlpha() == 1f);
        app.tap("Sign in");
        assertEquals("Login", app.screen().screen.name);
    }

    @Test
    public void settingsShowTheMembersInitialsBesideTheName() throws Exception {
        AppDriver app = signedIn();
        app.swipe();
        app.tap("Settings");
        List<String> texts = app.texts();
        // The initials come immediately before the member's name in the text order.
        assertEquals(texts.indexOf("AL") + 1, texts.indexOf("Ann Lee"));
    }

    @Test
    public void theAssistantSaysWhoSeesTheChat() throws Exception {
        AppDriver app = signedIn();
        app.tap("Care assistant");
        List<String> texts = app.texts();
        // indexOf gives -1 for a missing text, so the next line also checks that the note is
        // present at all.
        assertTrue(texts.indexOf("Only you and your care team see this chat.") < texts.indexOf("Hi Ann, I'm your care assistant. Ask me about a fever, a visit or your lab results, or ask for a nurse."));
        assertTrue(texts.contains("Only you and your care team see this chat."));
    }

    @Test
    public void theFilterModalsOptionsShowInTheAppsFont() throws Exception {
        AppDriver app = signedIn();
        app.tap("Therapists");
        app.tap("Search and filter");
        app.tap("Filters");
        // The filter options load asynchronously, so the test polls until the option's view
        // exists.
        app.waitFor(() -> app.find("Spanish") != null, 5000);
        app.tap("Spanish");
        CheckedTextView spanish = (CheckedTextView) app.find("Spanish");
        assertTrue(spanish.isChecked());
        // The app's shared typeface must be loaded, and the option must use that very instance,
        // not a copy.
        assertNotNull(SdkCore.effra);
        assertSame(SdkCore.effra, spanish.getTypeface());
    }

    @Test
    public void theVisitsFieldsGrowInUnderTheVideo() throws Exception {
        AppDriver app = signedIn();
        app.tap("Video visit with Dr. Ortiz");
        app.tap("Join Waiting Room");
        // Answers the call's permission prompt before the visit's fields can appear.
        app.step("permission allow");
        View window = MainActivity.instance.getWindow().getDecorView();
        // The layout is looked up again on each poll because it appears only after the call
        // starts; the reveal is done once its first child's vertical scale reaches one.
        app.waitFor(() -> first(window, RevealLayout.class::isInstance) != null && ((RevealLayout) first(window, RevealLayout.class::isInstance)).getChildAt(0).getScaleY() == 1f, 5000);
        RevealLayout fields = (RevealLayout) first(window, RevealLayout.class::isInstance);
        assertTrue(fields.getHeight() > 0);
        // A tolerance of zero requires the alpha to be exactly one once the reveal ends.
        assertEquals(1f, fields.getChildAt(0).getAlpha(), 0f);
        assertTrue(app.texts().contains("Mute"));
    }

    @Test
    public void theAttachmentPickersRadioButtonOpensItsSourceAndClosesThePicker() throws Exception {
        AppDriver app = signedIn();
        app.tap("Photos for my visit");
        app.tap("Add a photo");
        // The picker offers its sources as radio buttons; tapping one both closes the picker and
        // starts its source.
        assertTrue(app.find("Choose from Library") instanceof RadioButton);
        app.tap("Choose from Library");
        assertFalse(app.texts().contains("Choose from Library"));
        // Robolectric records started activities, so the next one taken must be the pick intent.
        assertEquals(Intent.ACTION_PICK, shadowOf(MainActivity.instance).getNextStartedActivity().getAction());
    }

    @Test
    public void aScreensBackgroundImageFillsTheScreen() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.swipe();
        app.tap("About the service");
        // The background view holds the image as its first child.
        ScreenBackgroundImageView background = (ScreenBackgroundImageView) app.screen().backgroundView;
        ImageView image = (ImageView) background.getChildAt(0);
        assertNotNull(image.getDrawable());
        assertTrue(image.isShown());
        // Filling the screen means the image is exactly as tall as the screen's root view.
        assertEquals(app.screen().rootView.getHeight(), image.getHeight());
    }

    /** The first view under the given view (itself included) that passes the test, or null. */
    private static View first(View view, Predicate<View> test) {
        // Tests the view itself before its children, so a matching parent is returned ahead of any
        // matching child.
        if (test.test(view)) {
            return view;
        }
        // Leaf views fail the instanceof check and skip the loop; children are searched depth
        // first in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        // Null when no view in the subtree passes the test.
        return null;
    }
}
