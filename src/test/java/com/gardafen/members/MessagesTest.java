/*
 * Drives the member's message center on a stub server: the paged room list, the toggle to consult
 * threads, single rooms with live care-team messages, sends, attachments and follow-up actions,
 * and the thread detail with its reply, print and back. inbox() starts the server, launches the
 * app, signs in and opens Messages, and every test begins with it, so the @After hook always has a
 * server to stop. badge reads the unread count off the last text on screen. holds walks a kept
 * screen's view tree, which lets a test check screens that are no longer in front. Server state is
 * read back through server.answer with member 1001 wherever a test must prove something was
 * stored, not only shown.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseScreen;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * From the member's home: the message center (rooms and consult threads) and the secure message room.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Set by inbox(), which each test calls first, and stopped after every test.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sign-in comes before the home's "Messages" button can be tapped; the server must exist
     * before launch.
     */
    private AppDriver inbox() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Messages");
        return app;
    }

    /** The unread count on the menu button. */
    private static String badge(AppDriver app) {
        // Relies on the menu button's count being the last text that app.texts() gives. An empty
        // list would throw rather than return a count.
        List<String> texts = app.texts();
        return texts.get(texts.size() - 1);
    }

    /** Whether a screen's views, shown or not, hold this text. */
    private static boolean holds(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text held by a TextView
        // matches on its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Depth-first over every child, whatever its visibility, and stops at the first match. A
        // non-group view with no match falls through to false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theInboxPagesItsRoomsTogglesToThreadsAndARoomOpenedIsRead() throws Exception {
        AppDriver app = inbox();
        assertTrue(app.texts().containsAll(Arrays.asList("Care team", "Dr. Maria Gomez", "How is the cough today?", "Nutrition")));
        // The first page of rooms stops before "Records".
        assertFalse(app.texts().contains("Records"));
        // two unread rooms and one unread consult thread
        assertEquals("3", badge(app));

        // Paging on brings in the rooms past the first page.
        app.scroll(false);
        assertTrue(app.texts().containsAll(Arrays.asList("Physical therapy", "Records")));

        // The toggle switches the list from rooms to consult threads.
        app.tap("Consult threads");
        assertTrue(app.texts().containsAll(Arrays.asList("Consult with Dr. Maria Gomez", "Consult with Dr. Owen Reed")));
        // The threads list holds consult threads only, not the rooms' names.
        assertFalse(app.texts().contains("Billing"));
        app.tap("Message rooms");

        // The room opens without a fixed delay, so the test polls for its screen for up to five
        // seconds.
        app.tap("Dr. Maria Gomez");
        app.waitFor(() -> "MessageRoom".equals(app.screen().screen.name), 5000);
        // the room's title, its subtitle and its messages
        assertTrue(app.texts().containsAll(Arrays.asList("Dr. Maria Gomez", "Secure message room", "How is the cough today?")));
        // Opening an unread room drops the count by one, from 3 to 2.
        assertEquals("2", badge(app));
        app.back();
        // the room gives the bar its background back
        assertTrue(app.screen().navigator.getNavBackground().getLayoutParams().height > 0);
        assertEquals(android.view.View.VISIBLE, app.screen().navigator.titleText.getVisibility());
        // the server keeps the room read
        app.pull();
        // The count is still 2 after the refresh, so the read state came from the server and not
        // only from the screen.
        assertEquals("2", badge(app));
        assertTrue(server.answer("POST", "screens/message_center/refresh", "{\"logged_in_member_id\": 1001}", null)
                .contains("\"title\": \"Dr. Maria Gomez\", \"read\": \"true\""));
    }

    @Test
    public void theCareTeamsMessagesComeInLiveToTheOpenRoomAndTheInbox() throws Exception {
        AppDriver app = inbox();
        // an inbox left, then opened again
        BaseScreen left = app.screen();
        // Leaving and opening Messages again builds a second inbox. The first one, kept as left,
        // must stop taking messages.
        app.back();
        app.tap("Messages");
        app.tap("Dr. Maria Gomez");
        app.waitFor(() -> "MessageRoom".equals(app.screen().screen.name), 5000);
        BaseScreen room = app.screen();
        // Pushes a care-team message live into whatever is open; here that is the room.
        app.care("Your lab results are in, Ann.");
        assertTrue(app.texts().containsAll(Arrays.asList("How is the cough today?", "Your lab results are in, Ann.")));
        // the input bar stays under the message that came in
        int[] bubble = new int[2], send = new int[2];
        // Window coordinates; index 1 is y, so the bubble's top is compared with the send
        // button's.
        app.find("Your lab results are in, Ann.").getLocationInWindow(bubble);
        app.find("Send message").getLocationInWindow(send);
        assertTrue(bubble[1] < send[1]);

        app.back();
        app.care("Please call us when you can.");
        // the room is on the inbox's top with the latest message, unread again, without a reload
        List<String> texts = app.texts();
        // In each room row the latest message text follows the room's title, so index + 1 is the
        // new message.
        assertEquals("Please call us when you can.", texts.get(texts.indexOf("Dr. Maria Gomez") + 1));
        // The room that got the newest message sorts above "Care team".
        assertTrue(texts.indexOf("Dr. Maria Gomez") < texts.indexOf("Care team"));
        // The count returns from 2 to 3, since the room is unread again.
        assertEquals("3", badge(app));
        // the room that was left takes no more messages
        app.settle();
        // settle lets pending work run, so a late delivery to the old room would already have
        // shown by now.
        assertFalse(holds(room.rootView, "Please call us when you can."));
        // nor does the inbox that was left
        assertFalse(holds(left.rootView, "Please call us when you can."));
    }

    @Test
    public void aConsultThreadShowsItsMessagesAndAReplySentJoinsIt() throws Exception {
        AppDriver app = inbox();
        app.tap("Consult threads");
        app.tap("Consult with Dr. Owen Reed");
        // The thread detail loads before its texts are checked.
        app.waitFor(() -> "MessageCenterDetail".equals(app.screen().screen.name), 5000);
        assertTrue(app.texts().containsAll(Arrays.asList("Consult with Dr. Owen Reed", "Dermatology", "Doctor: Dr. Owen Reed", "Reply",
                "Apply the hydrocortisone cream twice a day for a week.", "Thank you, the rash is already fading.")));

        app.tap("Reply");
        // an empty reply is refused by the server
        app.tap("Send reply");
        // The refusal comes from the server and is shown as a message, which OK below dismisses.
        assertTrue(app.texts().contains("Please write your reply."));
        app.tap("OK");
        app.type("body", "The rash is gone now.");
        app.tap("Send reply");
        app.waitFor(() -> "MessageCenterDetail".equals(app.screen().screen.name), 5000);
        // The sent reply joins the thread under the member's name, after the earlier messages.
        assertTrue(app.texts().containsAll(Arrays.asList("Thank you, the rash is already fading.", "Ann Lee", "The rash is gone now.")));
        // The server's own thread details hold the reply, so it was stored and not only drawn.
        assertTrue(server.answer("POST", "screens/message_center/thread_details_for_consult", "{\"logged_in_member_id\": 1001, \"consultation_id\": \"7002\"}", null)
                .contains("The rash is gone now."));
        // back in the inbox, which is fetched again, the thread's row has the reply as its last message
        app.back();
        // Going back fetches the inbox again, so the test waits until the reply shows up in it.
        app.waitFor(() -> app.texts().contains("The rash is gone now."), 5000);
        List<String> texts = app.texts();
        // In a thread row the last message sits two texts after the title.
        assertEquals("The rash is gone now.", texts.get(texts.indexOf("Consult with Dr. Owen Reed") + 2));
    }

    @Test
    public void printingAThreadHandsItsPdfToTheViewer() throws Exception {
        AppDriver app = inbox();
        app.tap("Consult threads");
        app.tap("Consult with Dr. Owen Reed");
        app.waitFor(() -> "MessageCenterDetail".equals(app.screen().screen.name), 5000);
        // Print draws the thread into a PdfDocument, whose pages PdfEngine keeps as text, and
        // hands the file to a viewer.
        app.tap("Print");
        // The viewer's description of what it was handed: its type and URI first, then the PDF's
        // text.
        String viewer = app.viewer();
        // The file is shared through the app's file provider under shared/consult_details.pdf.
        assertTrue(viewer, viewer.startsWith("viewer: application/pdf content://com.gardafen.members.fileprovider/shared/consult_details.pdf"));
        // Each piece of text is matched after "| ", and the long message only by its start. The
        // message passed to assertTrue prints the whole description if the check fails.
        assertTrue(viewer, viewer.contains("| Consult with Dr. Owen Reed") && viewer.contains("| Dermatology") && viewer.contains("| Thank you, the rash is"));
    }

    @Test
    public void aPhotoIsUploadedAndSentToTheRoomNotWithoutADescription() throws Exception {
        AppDriver app = inbox();
        app.tap("Care team");
        app.waitFor(() -> "MessageRoom".equals(app.screen().screen.name), 5000);
        app.tap("Attachment");
        app.tap("Choose from Library");
        app.step("pick src/main/res/drawable/testing_image.png");
        // Sending with no description is refused with an upload error.
        app.tap("Send");
        assertTrue(app.texts().contains("Upload Error"));
        app.tap("OK");
        // The description goes into the photoName field before the send is tried again.
        app.type("photoName", "My rash today");
        app.tap("Send");
        // The upload and the send finish asynchronously, so the description shows up as a message
        // only after a wait.
        app.waitFor(() -> app.texts().contains("My rash today"), 5000);
        // The server check that follows matches the whole answer: (?s) lets .* cross line breaks,
        // and [^}]* keeps the "type": "preview" match inside the attachment object.
        assertTrue(app.texts().contains("My rash today"));
        // the server keeps the photo with the room's message
        assertTrue(server.answer("POST", "message_rooms/show", "{\"logged_in_member_id\": 1001, \"message_room_id\": \"501\"}", null)
                .matches("(?s).*\"text\": \"My rash today\".*\"attachment\": \\{[^}]*\"type\": \"preview\".*"));
    }

    @Test
    public void aMessagesActionsShowATooltipOrOpenAFollowUpRoomThatClosesBackToTheHome() throws Exception {
        AppDriver app = inbox();
        app.tap("Scheduling");
        app.waitFor(() -> "MessageRoom".equals(app.screen().screen.name), 5000);
        // a disabled action says why, for six seconds (a tap here lets the app's clock run past them)
        app.find("Reschedule").performClick();
        // Runs the main looper's pending tasks, so the tooltip triggered by the direct click is
        // shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The disabled action explains why, with the phone number for rescheduling.
        assertTrue(app.texts().contains("A visit this close is rescheduled by phone: 555-0100."));
        // An enabled action opens a follow-up room instead.
        app.tap("Questions before your visit?");
        app.waitFor(() -> app.texts().contains("What would you like to ask before Friday's visit?"), 5000);
        // presented, the room draws its first bubble: the message and when it was sent
        List<String> texts = app.texts();
        // DateTime parses the offset into the JVM's default zone, so the expected "Sent: " time
        // follows the zone the test runs in, just as the screen's does.
        assertEquals("Sent: " + new DateTime("2026-11-22T10:05:00-05:00").toString("hh:mm a"),
                texts.get(texts.indexOf("What would you like to ask before Friday's visit?") + 1));
        app.type("Message", "Can I eat before the visit?");
        app.tap("Send message");
        // The server's follow-up room, 513, holds the message typed here.
        assertTrue(server.answer("POST", "message_rooms/follow_up", "{\"logged_in_member_id\": 1001, \"message_room_id\": \"513\"}", null)
                .contains("Can I eat before the visit?"));
        // The follow-up room's back button goes straight to the member's home, past the room and
        // the inbox.
        app.tap("backButton");
        // The home's greeting shows the member's name.
        assertTrue(app.texts().contains("Hello, Ann"));
        // the back key goes back the same way
        app.tap("Messages");
        // The same path is walked again to try the back key instead of the button.
        app.tap("Scheduling");
        app.tap("Questions before your visit?");
        // The back key also closes to the home, not to the room the action came from.
        app.back();
        assertTrue(app.texts().contains("Hello, Ann"));
    }

    @Test
    public void backFromARoomTheInboxShowsItsLastMessageAndAThreadHasItsBackArrow() throws Exception {
        AppDriver app = inbox();
        app.tap("Care team");
        app.waitFor(() -> "MessageRoom".equals(app.screen().screen.name), 5000);
        // A message sent in the room becomes its latest.
        app.type("Message", "Hello, my cough is better today.");
        app.tap("Send message");
        app.back();
        // Back in the inbox, the room's row changes only once the inbox has the new last message,
        // so the test waits for it.
        app.waitFor(() -> app.texts().contains("Hello, my cough is better today."), 5000);
        assertTrue(app.texts().contains("Hello, my cough is better today."));
        // The row's earlier last message was replaced, not added to.
        assertFalse(app.texts().contains("Care team note 24: how are you feeling?"));

        app.tap("Consult threads");
        app.tap("Consult with Dr. Owen Reed");
        app.waitFor(() -> "MessageCenterDetail".equals(app.screen().screen.name), 5000);
        // The thread detail has its own back arrow.
        assertNotNull(app.find("backButton"));
    }

    @Test
    public void theRoomSendsTwoMessagesNotAnEmptyOneShowsTheDisclaimerAndPagesInOlderOnes() throws Exception {
        AppDriver app = inbox();
        app.tap("Care team");
        app.waitFor(() -> "MessageRoom".equals(app.screen().screen.name), 5000);
        // The room opens on its latest notes, 15 to 24.
        assertTrue(app.texts().containsAll(Arrays.asList("Care team note 15: how are you feeling?", "Care team note 24: how are you feeling?")));
        // Older notes, such as 6, are not loaded yet.
        assertFalse(app.texts().contains("Care team note 6: how are you feeling?"));

        // an empty message is not sent
        app.tap("Send message");
        // The server's latest for the room is still note 24, so the empty send reached nothing.
        assertTrue(server.answer("POST", "screens/message_center/refresh", "{\"logged_in_member_id\": 1001}", null)
                .contains("\"subtitle\": \"Care team note 24: how are you feeling?\""));
        // Two messages are sent one after the other to check their order.
        app.type("Message", "Hello, my cough is better today.");
        app.tap("Send message");
        app.type("Message", "Should I keep taking the syrup?");
        app.tap("Send message");
        List<String> texts = app.texts();
        int first = texts.indexOf("Hello, my cough is better today.");
        int second = texts.indexOf("Should I keep taking the syrup?");
        int disclaimer = texts.indexOf("Thanks for your message. Your care team answers within one business day. In an emergency, call 911.");
        // Both messages come in the order sent, and the disclaimer after the second. first > 0
        // also proves the first was found, since indexOf gives -1 when it is not.
        assertTrue(first > 0 && second > first && disclaimer > second);
        // the server stored both: they show when the room opens again
        app.back();
        // Opening the room again reloads it from the server, so both messages show only if stored.
        app.tap("Care team");
        app.waitFor(() -> "MessageRoom".equals(app.screen().screen.name), 5000);
        assertTrue(app.texts().containsAll(Arrays.asList("Hello, my cough is better today.", "Should I keep taking the syrup?")));

        // Scrolling in the room pages in older notes, down to note 7, while note 24 is kept.
        app.scroll(true);
        assertTrue(app.texts().containsAll(Arrays.asList("Care team note 7: how are you feeling?", "Care team note 24: how are you feeling?")));
    }
}
