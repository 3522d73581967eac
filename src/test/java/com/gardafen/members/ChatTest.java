/*
 * Tests the chats reached from the member's home: the care assistant's answers, chips, slow
 * answers, speech and live nurse chat, the health assistant's hand-over to a care agent, and the
 * care team chat. openAssistant creates the server, launches the app, signs in and taps a home
 * button; the server field it sets is stopped after each test. Small helpers send a message, count
 * placeholder bubbles and check that the message box sits at the window's bottom. Timing is driven
 * by waitFor deadlines, and Robolectric's main looper is advanced directly where the placeholder's
 * timeout matters. Server-side effects are checked by calling the stub's answer afterwards or by
 * reading the chat messages it recorded.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.views.ChatBubble;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import stub.StubServer;

/** The care assistant's chat from the member's home: answers, chips, the slow answer, the mic and speech, the nurse's live chat; the health assistant. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Set by openAssistant or by the care team test, then stopped by stopServer.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private AppDriver openAssistant() throws Exception {
        // The care assistant is the default; the health assistant test passes its own button.
        return openAssistant("Care assistant");
    }

    private AppDriver openAssistant(String button) throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        // Signs in first because the chat buttons are on the member's home.
        app.signIn("ann.lee", "care2day");
        app.tap(button);
        return app;
    }

    private static void send(AppDriver app, String message) {
        app.type("Message", message);
        app.tap("Send");
    }

    /** The message box's bottom on screen is the window's bottom. */
    private static void assertMessageBoxAtBottom(AppDriver app) {
        // The Message field's parent is taken, so the whole input row is measured, not only the
        // field.
        View box = (View) app.find("Message").getParent();
        int[] at = new int[2];
        box.getLocationInWindow(at);
        // getLocationInWindow gives the top edge, so top plus height equals the root's height only
        // when the box is flush with the bottom.
        assertEquals(box.getRootView().getHeight(), at[1] + box.getHeight());
    }

    /** The placeholder bubbles on show. */
    private static int placeholders(AppDriver app) {
        int count = 0;
        // Only direct children of the screen's content layout are checked; any view that is not a
        // ChatBubble counts 0.
        ViewGroup chat = app.screen().contentLayout;
        for (int i = 0; i < chat.getChildCount(); i++) {
            View view = chat.getChildAt(i);
            count += view instanceof ChatBubble && ((ChatBubble) view).isPlaceholder() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void eachMessageIsAnsweredInItsPlaceholderAndAChipAnswersInItsTopic() throws Exception {
        AppDriver app = openAssistant();
        send(app, "When is my next visit?");
        send(app, "I have a fever");
        List<String> texts = app.texts();
        // The answers' positions in the visible texts are taken so the order can be checked.
        int visit = texts.indexOf("Your next visit is a video visit with Dr. Ortiz: join its waiting room from your home screen.");
        int fever = texts.indexOf("Rest, drink fluids and take acetaminophen for a fever. Is it over 103°F?");
        // the welcome's chip says "I have a fever" too
        int sent = texts.lastIndexOf("I have a fever");
        // Question, its answer, the second message, its answer: each answer lands in its own
        // placeholder rather than after the latest message.
        assertTrue(texts.indexOf("When is my next visit?") < visit && visit < sent && sent < fever);
        app.tap("Yes");
        assertTrue(app.texts().contains("Over 103°F, please see a doctor today: tap \"See a doctor now\" on your home screen."));
        // Every placeholder has been replaced by its answer.
        assertEquals(0, placeholders(app));
    }

    @Test
    public void theChipsMeasuredWithAnOpenWidthTakeARowEach() throws Exception {
        AppDriver app = openAssistant();
        // A chip's parent is the chips container being measured.
        View chips = (View) app.find("Talk to a nurse").getParent();
        // a parent that leaves the width open measures with an unspecified spec of size 0
        int open = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measured on a daemon thread and joined with a 5 second limit, so a measure that never
        // returns fails the test instead of hanging it.
        Thread measure = new Thread(() -> chips.measure(open, open));
        measure.setDaemon(true);
        measure.start();
        measure.join(5000);
        assertFalse(measure.isAlive());
        View first = ((ViewGroup) chips).getChildAt(0);
        // Two rows plus one gap of 10 × defaultFontSize, rounded; with rows of 40 and a font size
        // of 2.0 that is 40 × 2 + 20 = 100.
        assertEquals(first.getMeasuredHeight() * 2 + Math.round(10f * SdkCore.defaultFontSize), chips.getMeasuredHeight());
    }

    @Test
    public void aMessageWithoutAWordIsRefusedAndItsPlaceholderGoes() throws Exception {
        AppDriver app = openAssistant();
        // A message of only punctuation is refused with a dialog.
        send(app, "?");
        assertTrue(app.texts().contains("Please type a message."));
        app.tap("OK");
        // After dismissal, the refused message leaves no placeholder behind.
        assertEquals(0, placeholders(app));
        send(app, "Whats up");
        // Unknown text gets the fallback answer that quotes the message.
        assertTrue(app.texts().contains("I can't help with \"Whats up\" yet. Ask me about a fever, a visit or your lab results, or ask for a nurse."));
    }

    @Test
    public void aSlowAnswerKeepsItsPlaceholderUntilThePollBringsIt() throws Exception {
        AppDriver app = openAssistant();
        send(app, "Are my lab results in?");
        // The first reply does not carry this answer, so its placeholder stays while the poll
        // runs.
        assertEquals(1, placeholders(app));
        app.waitFor(() -> app.texts().contains("Your blood test of March 3 is normal."), 8000);
        assertTrue(app.texts().contains("Your blood test of March 3 is normal."));
        assertEquals(0, placeholders(app));
    }

    @Test
    public void aSlowAnswerShowsAfterItsPlaceholderWentAway() throws Exception {
        AppDriver app = openAssistant();
        app.type("Message", "Are my lab results in?");
        app.find("Send").performClick();
        // An always-false condition makes waitFor a plain 300 ms pause while the request starts.
        app.waitFor(() -> false, 300);
        // the placeholder's 30 seconds pass before the poll's answer is due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, placeholders(app));
        // The answer still shows though no placeholder is left to fill.
        app.waitFor(() -> app.texts().contains("Your blood test of March 3 is normal."), 8000);
        assertTrue(app.texts().contains("Your blood test of March 3 is normal."));
    }

    @Test
    public void theMicsSpeechIsSentAndTheAnswersAreReadAloud() throws Exception {
        AppDriver app = openAssistant();
        // Send with an empty box, then the speech step supplies the words that are sent.
        app.tap("Send");
        app.step("speech When is my next visit");
        // Reports the engine ready; the first answer is then the only text spoken so far.
        app.step("tts pass");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(List.of("Your next visit is a video visit with Dr. Ortiz: join its waiting room from your home screen."), shadowOf(engine).getSpokenTextList());
        send(app, "I have a fever");
        assertEquals("Rest, drink fluids and take acetaminophen for a fever. Is it over 103°F?", shadowOf(engine).getLastSpokenText());
        app.tap("Read aloud");
        // Turning Read aloud off shuts the engine down.
        assertTrue(shadowOf(engine).isShutdown());
        app.tap("Read aloud");
        // Turned on again with the speech data reported missing, the app starts the install
        // activity.
        app.step("tts missing");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(MainActivity.instance).getNextStartedActivity().getAction());
    }

    @Test
    public void theNursesChatNotifiesWhileAwayAndAsksBeforeItEnds() throws Exception {
        AppDriver app = openAssistant();
        send(app, "Can I talk to a nurse?");
        app.waitFor(() -> app.texts().contains("Hi Ann, this is Nurse Dana. How can I help?"), 8000);
        send(app, "My cough is worse");
        // In the live nurse chat a sent message gets no placeholder.
        assertEquals(0, placeholders(app));
        app.leave();
        // While the app is away, the nurse's answer arrives as a notification.
        app.waitFor(() -> notifications().stream().anyMatch(n -> "The nurse has answered you.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 8000);
        app.comeBack();
        assertTrue(app.texts().contains("Thanks, Ann. I have noted \"My cough is worse\": a doctor will call you today."));
        app.back();
        // Leaving a live chat asks first; Stay keeps the Assistant screen, Leave returns home.
        app.tap("Stay");
        assertEquals("Assistant", app.screen().screen.name);
        app.back();
        app.tap("Leave");
        assertEquals("MemberHome", app.screen().screen.name);
        // the exit action ended the nurse's chat at the server
        app.waitFor(() -> false, 1000);
        try {
            // The stub throws IllegalArgumentException on exit when no nurse chat is open, so this
            // message proves the app's exit already closed it.
            server.answer("POST", "assistant/exit", "{\"logged_in_member_id\": 1001, \"live_chat_context\": {\"is_live_chat\": true}}", null);
            throw new AssertionError("the nurse's chat is still open");
        } catch (IllegalArgumentException e) {
            assertEquals("No chat with the nurse is open.", e.getMessage());
        }
    }

    @Test
    public void losingTheNetworkEndsTheNursesChat() throws Exception {
        AppDriver app = openAssistant();
        app.tap("Talk to a nurse");
        app.waitFor(() -> app.texts().contains("Hi Ann, this is Nurse Dana. How can I help?"), 8000);
        app.step("network off");
        // Losing the network ends the live chat within 10 seconds.
        app.waitFor(() -> app.texts().contains("You are offline: the chat has ended. Send a message to start again."), 10000);
        app.step("network on");
        // Turning the network back on does not restore the chat; the offline message stays.
        assertTrue(app.texts().contains("You are offline: the chat has ended. Send a message to start again."));
        // no longer a live chat: leaving asks nothing
        app.back();
        assertEquals("MemberHome", app.screen().screen.name);
        assertFalse(app.texts().contains("Leave the chat?"));
    }

    @Test
    public void theHealthAssistantAsksLogsARecommendationHandsOverToAnAgentAndClosesTheSession() throws Exception {
        AppDriver app = openAssistant("Health assistant");
        app.type("Message", "I have a sore throat");
        // The health assistant's button is named Send message.
        app.tap("Send message");
        app.tap("A week or more");
        app.tap("Yes");
        List<String> texts = app.texts();
        // Yes is both a chip and the sent reply; lastIndexOf picks the reply, placed between the
        // question and the recommendation.
        assertTrue(texts.indexOf("Do you have a fever?") < texts.lastIndexOf("Yes")
                && texts.lastIndexOf("Yes") < texts.indexOf("A sore throat for a week or more with a fever should be seen by a doctor today. Our care guide on colds and flu says what helps until then."));
        // the fulfillment: the recommendation is logged, then the care guides open
        app.tap("Read the care guide");
        assertEquals("CareGuides", app.screen().screen.name);
        app.back();
        // Two care_guide entries in the stub's reply mean the app's tap logged one before this
        // direct call added the second.
        assertTrue(server.answer("POST", "health_assistant/log_recommendation", "{\"logged_in_member_id\": 1001, \"message_room_id\": 9001, \"fulfillment\": \"care_guide\"}", null)
                .contains("[\"care_guide\", \"care_guide\"]"));

        app.type("Message", "Can I talk to a person?");
        app.tap("Send message");
        assertTrue(app.texts().contains("Waiting for a care agent"));
        // While waiting for an agent, find returns null for Attachment, and still does after
        // another message.
        assertEquals(null, app.find("Attachment"));
        app.type("Message", "It hurts when I swallow");
        app.tap("Send message");
        assertEquals(null, app.find("Attachment"));
        // the agent's message comes in live (PubNub) and makes the session active
        app.care("Hi Ann, how long has it hurt to swallow?");
        // The agent's message shows the agent's name, reveals Attachment and keeps the box at the
        // bottom.
        assertTrue(app.texts().contains("Nurse Kim"));
        assertTrue(app.find("Attachment").isShown());
        assertMessageBoxAtBottom(app);

        app.back();
        app.tap("Stay");
        assertEquals("HealthAssistant", app.screen().screen.name);
        app.back();
        app.tap("End chat");
        assertEquals("MemberHome", app.screen().screen.name);
        // close_chat_session_url ended the agent's session: a message is the member's alone again
        app.waitFor(() -> false, 1000);
        // A message sent directly afterwards gets no liveAgentStatus, so no agent session is left.
        assertFalse(server.answer("POST", "health_assistant/messages", "{\"logged_in_member_id\": 1001, \"message_room_id\": 9001, \"body\": \"Hello?\"}", null)
                .contains("liveAgentStatus"));
    }

    private static List<Notification> notifications() {
        // Robolectric's shadow of the NotificationManager lists every notification posted.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theCareTeamChatShowsWhatArrivesSendsTheMembersAndShowsALostConnection() throws Exception {
        server = AppDriver.server();
        AppDriver app = AppDriver.launch(server);
        app.signIn("ann.lee", "care2day");
        app.tap("Chat with my care team");
        // a message from someone else than the care team is left out
        server.chat.send("billing", "ann.lee", "Your bill is due");
        app.step("xmpp How is your cough?");
        app.waitFor(() -> app.texts().contains("How is your cough?"), 10000);
        // an empty box: nothing is sent or drawn
        app.tap("Send");
        app.waitFor(() -> false, 1000);
        // Tapping Send on an empty box changes nothing: still 2 messages recorded and 2 views
        // drawn.
        assertEquals(2, server.chat.messages.size());
        assertEquals(2, app.screen().contentLayout.getChildCount());
        assertMessageBoxAtBottom(app);
        send(app, "Better today");
        send(app, "Thank you");
        // The two sent messages bring the recorded count from 2 to 4.
        app.waitFor(() -> server.chat.messages.size() == 4 && app.texts().contains("Thank you"), 10000);
        // Each recorded message is sender, recipient and body, joined here with spaces.
        assertEquals("ann.lee care.team Thank you", String.join(" ", server.chat.messages.get(3)));
        assertTrue(app.texts().containsAll(List.of("How is your cough?", "Better today", "Thank you")));
        assertFalse(app.texts().contains("Your bill is due"));
        // left, the chat is closed: what comes meanwhile waits for it to open again
        app.back();
        // Arrives while the chat screen is closed and must show when it opens again.
        app.step("xmpp Are you still there?");
        app.tap("Chat with my care team");
        app.waitFor(() -> app.texts().contains("Are you still there?"), 10000);
        assertTrue(app.texts().contains("Are you still there?"));
        app.step("xmpp stop");
        // After the stop step the screen reports the lost connection within 10 seconds.
        app.waitFor(() -> app.texts().contains("The chat's connection was lost."), 10000);
        assertTrue(app.texts().contains("The chat's connection was lost."));
    }
}
