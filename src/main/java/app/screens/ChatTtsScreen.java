/*
 * Runs a chat screen where the user sends messages, server replies arrive as fields, and replies
 * can be read aloud with Android TextToSpeech. onMessageSubmitted fills requestContext with the
 * message and any saved context. Outside live chat it also adds a placeholder bubble tagged with a
 * fresh response id. addExtraParams copies requestContext into outgoing data. onFieldsUpdated
 * either fills the placeholder with the field that echoes that id or appends the field as a new
 * view. Live-chat state, taken from each update's live_chat_context, decides whether leaving asks
 * for confirmation and sends the exit action. Reading aloud needs a TTS data check in another
 * activity before the engine is created, and it then speaks the bubbles collected so far.
 */
package app.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.api.FlowData;

import app.base.ChatPromptScreen;

import app.events.AppEvent;
import app.events.EventSource;

import res.Dimens;
import app.res.DrawableIds;

import app.ui.TdLog;

import com.gardafen.members.AppMainActivity;
import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.ChatBubble;
import com.gardafen.members.sdk.views.ChatOptionsView;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ChatTtsScreen extends ChatPromptScreen {

    /**
     * Last JSON "context" found in a bubble's or updated field's data, sent as "context" with each
     * message.
     */
    private JSONObject chatContext;

    // message center vars
    private JSONObject liveChatContext;
    /**
     * Placeholder field waiting for its reply, cleared when it is filled or removed from the
     * layout.
     */
    private Field2 pendingField;
    /**
     * Random id sent as response_field_id; a returned field must carry its string form to fill the
     * placeholder.
     */
    private UUID pendingResponseId;
    /**
     * True while the latest update reported is_live_chat; it gates exit confirmation, the exit
     * action and the placeholder bubble.
     */
    private boolean liveChatActive;

    // placeholder bubble colors
    private String placeholderColor = "0xFFCCCCCC";
    /**
     * Both colors are defaults that string values in screen data can replace in bindScreen; the
     * background becomes the placeholder field's color and the other goes to setPlaceholder.
     */
    private String placeholderBackground = "0xFFFFFFFF";
    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that builds
     * the screen; only the placeholder-removal timer uses it.
     */
    private Handler handler = new Handler();

    // tts vars
    private TextToSpeech tts;
    private TDImageButton ttsButton;
    /**
     * Result code from TTS init. speak stays silent unless it equals SUCCESS, and stopTts sets it
     * to STOPPED.
     */
    private int ttsStatus;
    /**
     * Set as soon as the engine is created, before init reports back.
     */
    private boolean ttsActive;
    /**
     * Set once a bubble has been found on an app event, so the opening animation and context scan
     * run only once.
     */
    private boolean consenterListLoaded;
    /**
     * Bubbles whose titles are queued when TTS finishes init; emptied when an update brings a new
     * chatBubble field.
     */
    private ArrayList<ChatBubble> bubbles = new ArrayList<>();

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> changedSources) {
        super.onAppEvent(event, changedSources);

        // animate in the existing bubbles once; the first one shows the keyboard when done
        if (!this.consenterListLoaded) {
            // cb is handed only to the first bubble found and then nulled, so later bubbles
            // animate with no callback.
            Runnable cb = this::showKeyboard;

            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View view = contentLayout.getChildAt(i);
                if (view instanceof ChatBubble) {
                    ChatBubble bubble = (ChatBubble) view;
                    // When several bubbles carry a JSON context, the last one scanned wins.
                    Object object = SdkUtils.getFieldDataValue(bubble.getField(), "context");
                    if (object instanceof JSONObject) {
                        chatContext = (JSONObject) object;
                    }
                    bubbles.add(bubble);
                    bubble.animateIn(cb);
                    cb = null;
                    // If no bubble is present yet, the flag stays false and the scan repeats on
                    // the next event.
                    consenterListLoaded = true;
                }
            }
        }
        
        // Focus and the white backgrounds are reapplied on every app event, not only the first.
        chatPrompt.requestFocusFromTouch();
        chatPrompt.requestFocus();

        chatPrompt.setBackgroundColor(Color.WHITE);
        contentLayout.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void createChatPrompt() {
        super.createChatPrompt();
        // bindScreen sets this listener again with a lambda bound to the screen it receives.
        chatPrompt.setOnMicEnabledListener(this::autoEnableTtsOnMic);
    }

    @Override
    public void onShown() {
        super.onShown();
        // TTS left on from an earlier visit is shut down when the screen appears.
        if (ttsActive) {
            stopTts();
        }
        SdkUtils.hideKeyboard(activity);
    }

    @Override
    public void onHide() {
        super.onHide();
        // requestContext is reset first, so the exit request carries only live_chat_context plus
        // the exit action's own data, which onFieldAction merges in.
        clearState();

        // if the user is leaving the screen and liveChatActive == true, perform the exit action - indicates the user exited the chat
        if (liveChatActive) {
            // The exit action is sent only when screen data holds it as a JSON object and a live
            // chat context is known.
            Object object = SdkUtils.getScreenDataValue(screen, "exit_action");
            if (object instanceof JSONObject) {
                if (liveChatContext != null) {
                    requestContext.values.put("live_chat_context", liveChatContext);
                    onFieldAction(ActionParser.parseAction((JSONObject)object), null);
                }
            }
        }

        if (ttsActive) {
            stopTts();
        }
        SdkUtils.hideKeyboard(activity);
    }

    private void clearState() {
        // A new FlowData drops every value earlier messages put in, including response_field_id
        // and context.
        requestContext = new FlowData();
    }

    // --------------------------------------------
    //
    //  message center
    //
    // --------------------------------------------

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        // Each override applies only to a String value; anything else leaves the current color.
        Object object = SdkUtils.getScreenDataValue(screen, "user_bubble_color");
        if (object instanceof String) {
            setBubbleColor((String)object);
        }

        object = SdkUtils.getScreenDataValue(screen, "placeholder_color");
        if (object instanceof String) {
            this.placeholderColor = (String)object;
        }

        object = SdkUtils.getScreenDataValue(screen, "placeholder_background");
        if (object instanceof String) {
            this.placeholderBackground = (String)object;
        }

        // Home is disabled only when the screen has a title.
        if (screen.title != null) {
            navigator.setTitle(screen.title, "black");
            navigator.setHomeEnabled(false);
        }

        // make mic auto-enable tts if it's enabled in json
        chatPrompt.setOnMicEnabledListener(() -> autoEnableTtsFromData(screen));
        
        chatPrompt.setEditTextBackgroundColor(Color.WHITE);

        // Order matters for chatPrompt's children: the divider is added before the TTS button.
        setupInputBar();
        setupTtsButton();
    }

    // --------------------------------------------
    //
    //  bottom bar & TTS button
    //
    // --------------------------------------------

    private void setupTtsButton() {
        // Starts with the off icon; initTts and stopTts swap it.
        ttsButton = new TDImageButton(activity);
        ttsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ttsButton.setImageResource(DrawableIds.ttsOffIcon);
        ttsButton.setContentDescription(SdkCore.sessionListener.getLocalizedString("Read aloud"));
        chatPrompt.addView(ttsButton);

        // left padding
        int padding = activity.dimenPx(Dimens.barButtonPadding);
        // Padding goes on the left side only.
        ttsButton.setPadding(padding, 0, 0, 0);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ttsButton.setLayoutParams(lp);

        ttsButton.setOnClickListener(this::toggleTts);
    }

    private void setupInputBar() {
        // Restyles the navigator's mic button to fill the bar height, then collapses the
        // navigator's own input bar to zero height and hides it.
        TDImageButton micButton = navigator.getMicButton();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) micButton.getLayoutParams();
        lp.topMargin = 0;
        lp.rightMargin = 0;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        int padding = activity.dimenPx(Dimens.barButtonPadding);
        micButton.setPadding(0, 0, padding, 0);
        micButton.setImageResource(DrawableIds.micIcon);
        micButton.setButtonColor(0xff969696);

        // thin gray separating line
        chatPrompt.addView(createDividerView(activity));

        ViewGroup.LayoutParams layoutParams = navigator.getInputBar().getLayoutParams();
        layoutParams.height = 0;
        navigator.setInputVisibility(View.GONE);

        contentLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Full-width strip dividerHeight pixels tall; the bottom alignment rule only works when the
     * parent is a RelativeLayout.
     */
    public static View createDividerView(BaseActivity Activity) {
        View dividerView = new View(Activity);
        dividerView.setBackgroundColor(0xff979797); // light grey
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Activity.dimenPx(Dimens.dividerHeight));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dividerView.setLayoutParams(layoutParams);
        return dividerView;
    }

    // --------------------------------------------
    //
    //  on exit: confirm close dialog
    //
    // --------------------------------------------

    @Override
    public void requestBack(Runnable callback) {
        // Only live chat asks for confirmation; otherwise the callback runs at once.
        if (liveChatActive) {
            confirmExit(callback);
        } else {
            callback.run();
        }
    }

    @Override
    public void requestClose(Runnable callback) {
        // Same rule as requestBack.
        if (liveChatActive) {
            confirmExit(callback);
        } else {
            callback.run();
        }
    }

    private void confirmExit(Runnable callback) {
        Object titleObject = SdkUtils.getScreenDataValue(screen, "exit_confirmation_title");
        String title = titleObject instanceof String ? (String)titleObject : null;

        Object messageObject = SdkUtils.getScreenDataValue(screen, "exit_confirmation_message");
        String message = messageObject instanceof String ? (String)messageObject : null;

        Object okButtonObject = SdkUtils.getScreenDataValue(screen, "exit_confirmation_button_ok");
        String okButtonTitle = okButtonObject instanceof String ? (String)okButtonObject : null;

        Object cancelButtonObject = SdkUtils.getScreenDataValue(screen, "exit_confirmation_button_cancel");
        String cancelButtonTitle = cancelButtonObject instanceof String ? (String)cancelButtonObject : null;

        // All four texts must be strings in screen data; if any is missing, the screen is left
        // without asking.
        if (title == null || message == null || okButtonTitle == null || cancelButtonTitle == null) {
            callback.run();
            return;
        }

        Object colorObj = SdkUtils.getScreenDataValue(screen, "exit_confirmation_button_ok_button_color");
        // The OK button color falls back to "blue".
        String color = colorObj instanceof String ? (String)colorObj : "blue";

        ArrayList<Field2> buttons = new ArrayList<>();

        Field2 ok = new Field2();
        ok.title = okButtonTitle;
        ok.color = color;
        ok.image = "icn-ok";
        // Only the OK button runs the callback; cancel is given to the dialog as its cancel title
        // and gets no listener here.
        ok.clickActionListener = (field) -> onExitConfirmed(callback, field);
        buttons.add(ok);

        activity.showAlert(
                title,
                null,
                message,
                cancelButtonTitle,
                buttons,
                false,
                null);
    }

    private void onExitConfirmed(Runnable callback, Field2 field) {
        // Busy stays on until onFieldsUpdated or onApiError turns it off.
        activity.setBusy(true);
        
        callback.run();
    }

    // --------------------------------------------
    //
    //  status messages
    //
    // --------------------------------------------

    private void showStatusMessage(String messageKey) {
        // A status message also ends live chat, so leaving afterwards neither confirms nor sends
        // the exit action.
        this.liveChatActive = false;
        this.liveChatContext = null;

        // remove any placeholder bubbles
        removeChatBubbles();

        // If screen data has no JSON object under the key, nothing is shown.
        Object object = SdkUtils.getScreenDataValue(screen, messageKey);
        if (object instanceof JSONObject) {
            // parse field
            Field2 statusField = ActionParser.parseField((JSONObject)object, null, false, null, null);

            // notify the user when the app is in the background
            if (!MainActivity.isInForeground && SdkCore.sessionListener != null) {
                // The status field's title becomes the notification text.
                showBackgroundNotification(statusField.title);
            }

            // animate added view
            addFieldView(contentLayout, -1, statusField);
            if (statusField.view instanceof ChatBubble) {
                scrollToField((ChatBubble)statusField.view);
            }
        }
    }

    private void removeChatBubbles() {
        // remove all placeholder bubbles
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View view = contentLayout.getChildAt(i);
            if (view instanceof ChatBubble) {
                ChatBubble bubble = (ChatBubble)view;
                if (bubble.isPlaceholder()) {
                    // removing view from parent
                    contentLayout.removeView(bubble);
                    // Stepping back keeps the index on the view that slid into the removed slot.
                    // Example: with placeholders at 2 and 3, removing 2 moves the other to 2, and
                    // i-- then i++ checks 2 again instead of skipping it.
                    i--;
                }
            }
        }
    }

    // --------------------------------------------
    //
    //  bubble click handlers
    //
    // --------------------------------------------

    @Override
    protected void onMessageSubmitted(String message) {
        super.onMessageSubmitted(message);

        // requestContext persists between messages until clearState, so earlier keys such as
        // response_field_id stay unless overwritten.
        requestContext.values.put("message", message);

        // add menu context
        if (chatContext != null) {
            requestContext.values.put("context", chatContext);
        }

        // add live chat context
        if (liveChatContext != null) {
            requestContext.values.put("live_chat_context", liveChatContext);
        }

        // outside of live chat, add a placeholder bubble that the response will fill in
        if (liveChatActive) {
            // remove any placeholder bubbles
            removeChatBubbles();

            if (liveChatContext != null) {
                requestContext.values.put("live_chat_context", liveChatContext);
            }
        } else {
            // Outside live chat, any saved live_chat_context is taken back out before the
            // placeholder is added.
            requestContext.values.remove("live_chat_context");
            createChatBubble();
        }
    }

    public ChatBubble createChatBubble() {
        // Each call makes a new id, so only the newest placeholder can be matched. The id is
        // stored as a UUID and compared by its string form in onFieldsUpdated.
        pendingResponseId = UUID.randomUUID();
        requestContext.values.put("response_field_id", pendingResponseId);

        pendingField = new Field2();
        pendingField.type = "chatBubble";
        pendingField.color = placeholderBackground;

        addFieldView(contentLayout, -1, pendingField);

        // The cast relies on addFieldView building a ChatBubble for type "chatBubble".
        ChatBubble bubble = (ChatBubble)pendingField.view;
        bubble.setPlaceholder(placeholderColor);

        return bubble;
    }

    private void addRightOption(String text) {
        // Shows the user's text as a bubble field with the TDFieldOptionRight param and white
        // text.
        Field2 chip = new Field2();
        chip.type = ChatBubble.bubbleTypeName;
        chip.params.add("TDFieldOptionRight");
        chip.text = text;
        chip.textColor = "white";
        addFieldView(contentLayout, -1, chip);
        if (chip.view instanceof ChatBubble) {
            scrollToField((ChatBubble)chip.view);
        }
    }

    // lets the latest options view handle the text; returns true if it did
    private boolean handleOptionInput(String message) {
        if (message != null && !message.isEmpty()) {
            // Searches from the last child backward and stops at the first options view, so older
            // options views never see the text even when the newest one declines it.
            for (int i = contentLayout.getChildCount() - 1; i >= 0; i--) {
                View view = contentLayout.getChildAt(i);
                if (view instanceof ChatOptionsView) {
                    return ((ChatOptionsView) view).selectOption(message);
                }
            }
        }
        return false;
    }

    @Override
    protected void submitMessage(String message) {
        // When an options view takes the text, it is neither echoed nor submitted.
        if (handleOptionInput(message)) {
            return;
        }

        addRightOption(message);

        super.submitMessage(message);

        // Posted so the refresh runs after the current submit handling finishes.
        activity.getHandler().post(this::refreshBubbleAndScroll);
    }

    private void refreshBubbleAndScroll() {
        if (getFormField() != null) {
            ((ChatBubble)getFormField().view).animateIn(null);
        }
        scheduleScrollToBottom();
    }

    /**
     * The chat's own actions: "delay" keeps a placeholder for the seconds it names, "chatPollingStart"
     * starts the polling service with its data (the poll action and its intervals) for this screen,
     * "chatPollingStop" ends it. Other actions' data joins this request.
     */
    @Override
    public void onFieldAction(Action action, Field2 field) {
        // A null action counts as type "", so it goes to the last branch and reaches super with
        // null.
        String type = action == null ? "" : action.type;
        if ("delay".equals(type)) {
            onDelayReceived(action);
        } else if ("chatPollingStart".equals(type) || "chatPollingStop".equals(type)) {
            Intent intent = new Intent(activity, ChatPollingService.class);
            if (type.equals("chatPollingStop")) {
                activity.stopService(intent);
                return;
            }
            // The service's static chatListener points at this screen before the service starts;
            // the action data goes in as a string extra.
            ChatPollingService.chatListener = this;
            activity.startService(intent.putExtra(ChatPollingService.intentExtraKey, String.valueOf(action.data)));
        } else {
            if (action != null && action.data != null) {
                // Other actions' data joins requestContext and goes out through addExtraParams.
                requestContext.addJson(action.data);
            }
            super.onFieldAction(action, field);
        }
    }

    /** What the chat put in requestContext for this request goes with it. */
    @Override
    public void addExtraParams(FlowData data) {
        // putAll overwrites keys the data already has with requestContext's values.
        data.values.putAll(requestContext.values);
    }

    protected void onDelayReceived(Action action) {
        int delay = SdkUtils.parseIntOrDefault(action.value);
        // -1 from parseIntOrDefault skips the delay entirely. Otherwise the value is seconds; for
        // example "3" keeps the placeholder for 3000 ms.
        if (delay != -1) {
            // make a new bubble if one is not already in proc
            ChatBubble placeholderBubble = findActiveBubble();
            if (placeholderBubble == null) {
                createChatBubble();
                scheduleScrollToBottom();
            }

            // if we found one, it will get cleared here
            scheduleBubbleHide(delay);
        }
    }

    public void scheduleBubbleHide(int delay) {
        // cancel all pending runnables
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> removeChatBubbles(), delay * 1000);
    }

    @Override
    public void onApiError(ApiError error) {
        // the exit action's request (onExitConfirmed) has ended
        activity.setBusy(false);
        super.onApiError(error);
        // The placeholder waiting for this failed request is dropped after the base handling.
        removePendingField();
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        // Busy is cleared even when the update has no changes, and in that case live chat state is
        // kept.
        activity.setBusy(false);
        super.onFieldsUpdated(event);

        // nothing changed, nothing to do
        if (!event.hasChanges()) {
            return;
        }

        // Reset on each update; it stays null unless a field here carries one, and
        // liveChatIsActive reflects only the last such field.
        liveChatContext = null;

        // new chat bubbles replace the list of bubbles to read aloud
        for (int i = 0; i < event.fields.size(); i++) {
            // Cleared once before the loop, so the chatBubble fields below become the new list to
            // read.
            if (event.fields.get(i).type.equals("chatBubble")) {
                bubbles.clear();
                break;
            }
        }

        boolean liveChatIsActive = false;
        for (int i = 0; i < event.fields.size(); i++) {

            Field2 field = event.fields.get(i);
            Object object;

            // capture context
            object = SdkUtils.getFieldDataValue(field, "context");
            if (object instanceof JSONObject) {
                chatContext = (JSONObject)object;
            }

            // check for live chat
            {
                object = SdkUtils.getFieldDataValue(field, "live_chat_context");
                if (object instanceof JSONObject) {
                    liveChatContext = (JSONObject)object;
                    liveChatIsActive = liveChatContext.optBoolean("is_live_chat");
                    int sequence = liveChatContext.optInt("sequence");
                }
            }

            // if the field answers the pending request, fill the placeholder bubble with it;
            // otherwise drop the placeholder and add the field as a new view
            object = SdkUtils.getFieldDataValue(field, "response_field_id");
            String responseFieldId = object instanceof String ? (String) object : null;

            // A field fills the placeholder only if one is pending, the field echoes the same id,
            // the types match, and the placeholder view is still in the layout. removeChatBubbles
            // or removePendingField may have taken it out.
            if (pendingField != null && responseFieldId != null
                    && pendingResponseId != null && pendingResponseId.toString().equals(responseFieldId)
                    && pendingField.type.equals(field.type)
                    && contentLayout.indexOfChild(pendingField.view) != -1) {
                // Cleared at once, so a second field with the same id goes to the other branch.
                pendingResponseId = null;

                // read aloud
                if (ttsActive) {
                    speak(field.title);
                }

                if (field.params.contains("TDFieldOptionDismissKeyboard")) {
                    SdkUtils.hideKeyboard(hostActivity);
                }

                // reset the view, then field
                ChatBubble bubble = (ChatBubble) pendingField.view;
                bubble.setField(field);
                field = pendingField;
                pendingField = null;
                bubbles.add(bubble);
            } else {
                // could not find a pending field view to reuse; remove pending view from UI
                removePendingField();

                addFieldView(contentLayout, -1, field);

                // bubble-specific setup
                if (field.view instanceof ChatBubble) {
                    // read
                    if (ttsActive) {
                        speak(field.title);
                    }
 
                    ChatBubble bubble = (ChatBubble)field.view;
                    // Only newly added bubbles get sizePending; a reused placeholder does not.
                    bubble.sizePending = true;
                    bubbles.add(bubble);
                }
            }

            // anim, displays bubble, scrolls bottom
            if (field.view instanceof ChatBubble) {
                scrollToField((ChatBubble)field.view);
            }
        }

        // Moving from a normal chat into live chat turns TTS off.
        if (ttsActive && !liveChatActive && liveChatIsActive) {
            TdLog.logInfo(this, " user switched to live chat while TTS was enabled.");
            stopTts();
        }

        // Saved after the comparison above, which needs the previous value.
        liveChatActive = liveChatIsActive;

        // notify about live chat messages while the app is in the background
        if (liveChatIsActive && !MainActivity.isInForeground && SdkCore.sessionListener != null) {
            // A null message makes the notification use the screen's default background message.
            showBackgroundNotification(null);
        }
    }

    // last placeholder bubble, if any
    private ChatBubble findActiveBubble() {
        // Finds the newest placeholder bubble by scanning from the end.
        for (int i = contentLayout.getChildCount() - 1; i >= 0; i--) {
            View view = contentLayout.getChildAt(i);
            if (view instanceof ChatBubble
                    && ((ChatBubble)view).isPlaceholder()) {
                return (ChatBubble)view;
            }
        }
        return null;
    }

    /**
     * Pending state is cleared only when its view is still a child. If removeChatBubbles already
     * removed it, pendingField and pendingResponseId stay set until a later match fails.
     */
    private void removePendingField() {
        if (pendingField != null) {
            if (contentLayout.indexOfChild(pendingField.view) != -1) {
                contentLayout.removeView(pendingField.view);

                pendingField = null;
                pendingResponseId = null;
            }
        }
    }

    public void showNoConnection() {
        showStatusMessage("message_no_connection");
    }

    public void showNoResponse() {
        showStatusMessage("message_no_response");
    }

    private void showBackgroundNotification(String message) {
        try {
            // Missing title or message strings stay null and are passed on as null.
            String title = null;
            Object object = SdkUtils.getScreenDataValue(screen, "background_message_notification_title");
            if (object instanceof String) {
                title = (String)object;
            }

            if (message == null) {
                object = SdkUtils.getScreenDataValue(screen, "background_message_notification_message");
                if (object instanceof String) {
                    message = (String)object;
                }
            }

            Notification notification = SdkCore.sessionListener.buildNotification(title, message, activity, AppMainActivity.class, null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id means each new notification replaces the previous one. FLAG_AUTO_CANCEL
            // dismisses it when tapped. Any exception is swallowed, so notifying never disturbs
            // the chat.
            notificationManager.notify(2, notification);
        } catch (Exception x) {}
    }

    // --------------------------------------------
    //
    //  tts
    //
    // --------------------------------------------

    private void autoEnableTtsOnMic() {
        boolean autoEnableTts = false;
        // Reads the screen at call time through getScreen(). autoEnableTtsFromData uses the screen
        // captured in bindScreen. Only a Boolean true starts TTS.
        Object object = SdkUtils.getScreenDataValue(getScreen(), "auto_enable_tts_on_mic");
        if (object instanceof Boolean) {
            autoEnableTts = (Boolean)object;
        }

        if (autoEnableTts) {
            startTts();
        }
    }
    
    private void autoEnableTtsFromData(Screen screen) {
        boolean autoEnableTts = false;
        Object object = SdkUtils.getScreenDataValue(screen, "auto_enable_tts_on_mic");
        if (object instanceof Boolean) {
            autoEnableTts = (Boolean)object;
        }
        if (autoEnableTts) {
            startTts();
        }
    }

    private void toggleTts(View view) {
        if (ttsActive) {
            stopTts();
        } else {
            startTts();
        }
    }

    public void stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
    }

    private void startTts() {
        // Does nothing when already on; otherwise the engine is created only after the data check
        // returns.
        if (ttsActive) {
            return;
        }
        checkTtsInstalled(this::initTts);
    }

    private void checkTtsInstalled(Runnable callback) {
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        // These flags are set for the external check activity and reset in onTtsInstallResult
        // whatever the request code. The listener is attached right after the launch.
        activity.awaitingExternalResult = true;
        activity.ignoreNextRestart = true;
        activity.startActivityForResult(intent, 315571);
        activity.setActivityResultListener((request, result, data) -> onTtsInstallResult(callback, request, result, data));
    }

    private void onTtsInstallResult(Runnable callback, int request, int result, Intent data) {
        activity.awaitingExternalResult = false;
        activity.ignoreNextRestart = false;

        // Only the request code used in checkTtsInstalled is handled; any other result just resets
        // the flags.
        switch (request) {
            case 315571: {
                // On failure, the install activity opens and TTS stays off until the user starts
                // it again.
                if (result == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    callback.run();
                } 
                else {
                    // missing data, install it
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    activity.startActivity(installIntent);
                }
                break;
            }
        }
    }

    private void initTts() {
        ttsButton.setImageResource(DrawableIds.ttsOnIcon);
        tts = new TextToSpeech(activity, status -> onTtsInit(status));
        // From here speak stays silent until onTtsInit records SUCCESS.
        ttsActive = true;
    }

    private void stopTts() {
        ttsButton.setImageResource(DrawableIds.ttsOffIcon);
        if (tts != null) {
            // Shutting down releases the engine, and the state is reset so startTts can run the
            // check again.
            tts.shutdown();
        }
        tts = null;
        ttsStatus = TextToSpeech.STOPPED;
        ttsActive = false;
    }

    private void onTtsInit(int code) {
        // US English is set only on success with a live engine. The status is stored either way,
        // then every collected bubble title is queued.
        if (code == TextToSpeech.SUCCESS && tts != null) {
            tts.setLanguage(Locale.US);
        }
        ttsStatus = code;
        speakAllBubbles();
    }

    private void speakAllBubbles() {
        for (ChatBubble bubble : bubbles) {
            speak(bubble.getFieldTitle());
        }
    }

    private void speak(String message) {
        if (ttsStatus != TextToSpeech.SUCCESS) {
            return;
        }

        // QUEUE_ADD appends, so titles queued in a row play in order instead of cutting each other
        // off.
        tts.speak(message, TextToSpeech.QUEUE_ADD, null);
    }

    private void scrollToField(ChatBubble bubble) {
        // The timestamp is refreshed right away; the animation and scroll are posted so the bubble
        // is laid out first.
        bubble.updateTimestamp();

        // post so the bubble is laid out before animating and scrolling
        activity.getHandler().post(() -> scrollBubbleToBottom(bubble));
    }

    private void scrollBubbleToBottom(ChatBubble bubble) {
        bubble.animateIn(null);

        // Scrolls the chat to its bottom after the bubble animates in.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE);
        // Called only as the first bubble's animation callback in onAppEvent.
        imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is hidden whenever the screen stops.
        SdkUtils.hideKeyboard(activity);
    }
}
