/*
 * Opens the All fields screen on a stub server without signing in and checks how its fields are
 * drawn. The first test maps each field name to the simple class name of the view drawn for it.
 * The second changes a dropdown's selection and checks the conditional texts placed right below
 * it. The third stores a time slot in the navigator's saved values and redraws the screen. Views
 * are looked up by field name in app.screen().views, and app.settle() is called after each change
 * before texts or values are read.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import app.fieldfactory.FieldContainerView;
import app.res.FormSurveyWithButtons;

import com.gardafen.members.sdk.views.*;
import com.gardafen.members.sdk.views.calendar.TimeSlotCalendarView;
import com.gardafen.members.sdk.views.chat.AttachmentDocumentMessageView;
import com.gardafen.members.sdk.views.chat.AttachmentImageMessageView;
import com.gardafen.members.sdk.views.chat.CenteredLabelTextView;
import com.gardafen.members.sdk.views.chat.ChatActionsView;
import com.gardafen.members.sdk.views.chat.ChatMessageView3;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Each field type of a screen's JSON is drawn by its own view class. */
@RunWith(RobolectricTestRunner.class)
public class FieldTypesTest {

    /**
     * Assigned in each test before anything else, so stopServer can stop it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theFieldsScreenDrawsEachFieldAsItsViewClass() throws Exception {
        // field name in Screens/Fields.json -> the view class of its type
        Map<String, String> views = new LinkedHashMap<>();
        // LinkedHashMap keeps the expected and drawn maps in the same order, so a failure lists
        // fields as declared; map equality itself does not depend on order.
        views.put("textField", "FormFieldView2");
        views.put("textView", "TextFieldView");
        views.put("textLabel", "FormTextPairView");
        views.put("checkboxes", "CheckboxGroupView");
        views.put("bullet", "FormBulletView");
        views.put("formImage", "ImageFieldView");
        views.put("slots", "TimeSlotCalendarView");
        views.put("survey", "FormSurveyWithButtons");
        views.put("callToAction", "CallToActionView");
        views.put("settings", "ActionButtonView");
        views.put("button", "FormFieldView");
        views.put("footerIcon", "FooterIconButton");
        views.put("iconButton", "IconButtonView");
        views.put("menuButton", "MenuButtonView");
        views.put("check", "CheckCellView");
        views.put("checkMultiple", "ResponseFieldsView");
        views.put("subtitle", "SubtitleCell");
        views.put("switch", "SwitchCell");
        views.put("divider", "DividerView");
        views.put("image", "FieldImageView");
        views.put("webImage", "WebImageView");
        views.put("container", "FieldContainerView");
        views.put("inContainer", "FormTextPairView");
        views.put("containerCarousel", "CarouselContainerView");
        views.put("carousel", "TextCarouselView");
        views.put("spacer", "SpacerFieldView");
        views.put("spinner", "SpinnerFieldView");
        views.put("slider", "SliderFieldView");
        views.put("segments", "SegmentControlView");
        views.put("tabs", "TabBarView");
        views.put("list", "OptionListView");
        views.put("html", "HtmlTextView");
        views.put("webView", "WebFieldView");
        views.put("map", "MapFieldView");
        views.put("photoPicker", "PhotoPickerView");
        views.put("photoTaker", "PhotoTakerView");
        views.put("chips", "SuggestionChipsView");
        views.put("love", "LoveBannerView");
        views.put("chatBubble", "ChatBubble");
        views.put("message", "ChatMessageView3");
        views.put("messageActions", "ChatActionsView");
        views.put("messageImage", "AttachmentImageMessageView");
        views.put("messageDocument", "AttachmentDocumentMessageView");
        views.put("dateDelimiter", "CenteredLabelTextView");
        views.put("unreadMessageMarker", "UnreadMessageView");

        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.tap("All fields");

        // Confirms the tap reached the fields screen before views are looked up by name.
        assertEquals("Fields", app.screen().screen.name);
        Map<String, String> drawn = new LinkedHashMap<>();
        for (String name : views.keySet()) {
            // the field's view may be a label inside the view that its type draws
            View view = app.screen().views.get(name);
            // Climbs until the parent is the screen's content layout or a FieldContainerView, so
            // the class recorded is the one placed directly in the screen or in a container.
            // inContainer therefore yields FormTextPairView, not the container.
            while (view != null && view.getParent() != app.screen().contentLayout && !(view.getParent() instanceof FieldContainerView)) {
                view = (View) view.getParent();
            }
            // A field with no view records null, so the map comparison fails and names that field.
            drawn.put(name, view == null ? null : view.getClass().getSimpleName());
        }
        assertEquals(views, drawn);
    }

    @Test
    public void aConditionalShowsItsFieldsBelowTheChoiceThatMatchesAndHidesThemAgain() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.tap("All fields");
        // The dropdown field's view gives direct access to its spinner.
        FormFieldView2 visit = (FormFieldView2) app.screen().views.get("visit");
        assertFalse(app.texts().contains("Check your camera"));

        // Selecting index 1 must place the two conditional texts directly after Video, at its
        // index plus one and plus two.
        visit.dropdownView.setSelection(1);
        app.settle();
        List<String> texts = app.texts();
        assertEquals(texts.indexOf("Video") + 1, texts.indexOf("Check your camera"));
        assertEquals(texts.indexOf("Video") + 2, texts.indexOf("Find a quiet room"));

        // Going back to index 0 removes both conditional texts.
        visit.dropdownView.setSelection(0);
        app.settle();
        assertFalse(app.texts().contains("Check your camera"));
        assertFalse(app.texts().contains("Find a quiet room"));
    }

    @Test
    public void aSavedTimeSlotIsTheFieldsValueWhenTheScreenIsDrawnAgain() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.tap("All fields");
        HashMap<String, Object> saved = new HashMap<>();
        saved.put("slots", "2030-01-02T09:00:00+0000");
        // Saved values are keyed by screen name and then by field name. refreshScreen redraws the
        // screen with them, and the slot view must report the saved string unchanged as its value.
        app.screen().navigator.savedFieldValues.put("Fields", saved);
        app.screen().refreshScreen();
        app.settle();
        assertEquals("2030-01-02T09:00:00+0000", ((TimeSlotCalendarView) app.screen().views.get("slots")).getFieldValue());
    }
}
