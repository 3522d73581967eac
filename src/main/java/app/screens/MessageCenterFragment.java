/*
 * Shows a message center list that switches between conversation threads and a message inbox, both
 * built from the screen's "screen_data" JSON. bindScreen picks the mode, builds rows into cells
 * and threadRows or messageRows, and connects PubNub live messaging. Each live message is
 * decrypted through DecryptTask and RoomUpdateCallback, then moved to the top of the inbox rows
 * and the saved inbox. In inbox mode, a two-option toggle row replaces the segment control, and a
 * JsonPaginator requests further pages through onPageRequested. Those replies arrive in the
 * two-argument onFieldsUpdated, and the unread badge is recounted from both row lists.
 */
package app.screens;

import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;
import app.cells.DetailCell;
import app.cells.ListRow;
import app.chat.paging.AbstractPaginator;
import app.chat.paging.JsonPaginator;
import app.chat.paging.PaginationListener;
import app.events.AppEvent;
import app.events.EventSource;
import app.messaging.LiveMessagingListener;
import app.pubnub.DecryptListener;
import app.pubnub.DecryptTask;
import app.pubnub.PubNubEventCallback;
import app.pubnub.PubNubManager;
import app.res.AssetRes;
import app.res.ColorRes2;
import app.res.LayoutIds;
import app.transport.EncryptedMessage;
import app.ui.TdLog;
import app.ui.FontStyles;
import app.ui.UnreadBadge;
import chat.message.ChatItem;
import chat.message.MessageSummary;
import chat.message.TDMessageV2;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.SegmentControlView;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageInboxRowView;
import com.gardafen.members.sdk.views.rows.TableRow;

import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterFragment extends ResultListScreen implements PaginationListener<JSONObject> {
    private final View.OnClickListener optionClickListener = view -> onOptionToggleClicked(view);
    /**
     * Last clicked row with raw data; later server replies and errors update its unread indicator
     * through setRowViewed and bindRowDetails.
     */
    TableRow selectedRow2;
    /**
     * Thread models in list order; a thread row's rowIndex is its index here, which onRowClicked
     * relies on.
     */
    private final ArrayList<MessageSummary> threadRows = new ArrayList<>();
    private final ArrayList<TDMessageV2> messageRows = new ArrayList<>();
    /**
     * Rebuilt from scratch by collectUnviewed; its size is the unread badge count.
     */
    private final HashSet<ChatItem> unviewedItems = new HashSet<>();
    /**
     * Cleared when screen_data holds "thread_details", so getScreenList reads that array instead
     * of "threads_list".
     */
    private boolean showThreadList = true;
    /**
     * Set when screen_data holds a "my_inbox" array; the effective mode also depends on the
     * toggle, see isInboxMode.
     */
    private boolean inboxMode = false;
    /**
     * Id of the message opened from the inbox; live updates for this id are not marked unread.
     * Empty means none, and onAppEvent resets it.
     */
    private String selectedMessageId = "";
    private TextView firstOptionView;
    private TextView secondOptionView;
    private ChatItem selectedMessage;
    private Action refreshAction;
    private AbstractPaginator messageController = null;
    /**
     * True from a page request until its reply or error arrives; it blocks further page requests
     * and changes what buildFormData and the two-argument onFieldsUpdated do.
     */
    private boolean loadingMore = false;
    private PubNubEventCallback liveMessaging;

    // region Initialization & Configuration
    @Override
    public void bindScreen(Screen screen) {
        // pageSize is set before the base binding runs; the mode is applied before parseCells
        // because parseCells and getScreenList read it.
        pageSize = 9999;
        super.bindScreen(screen);
        applyScreenData();
        parseCells();
        reload();
        connectWebsocket();
    }

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> listenersByType) {
        super.onAppEvent(event, listenersByType);
        // Pull to refresh is re-enabled on every app event, and pulling asks for a manual refresh
        // that shows the spinner.
        if (refreshTarget != null) {
            refreshTarget.setRefreshEnabled(true);
            refreshTarget.setOnRefreshListener(() -> onRefreshRequested(true));
        }
        updateUnreadCount();
        // Clearing the open message id means later live updates for that room count as unread
        // again.
        selectedMessageId = "";
        // Rebuilds the paginator from the current "pagination" data, replacing any previous one.
        requestPagination();
        // back from a message room or a consult thread: its new messages and read state show in the list
        Object closed = listenersByType == null ? null : listenersByType.get(EventSource.FROM_CONTROLLER);
        if (event == AppEvent.POP_SCREEN && (closed instanceof MessageRoomScreen || closed instanceof ConsultDetailsScreen)) {
            onRefreshRequested(true);
        }
    }

    private void requestPagination() {
        // With no "pagination" object, messageController keeps its previous value, which may be
        // null.
        final JSONObject pagination = getPaginationObject();
        if (pagination != null) {
            messageController = new JsonPaginator(scrollView, this, contentLayout, activity);
            messageController.setResponseJson(pagination);
        }
    }

    private JSONObject getPaginationObject() {
        final Object paginationData = SdkUtils.getScreenDataValue(screen, "pagination");
        return paginationData instanceof JSONObject ? (JSONObject) paginationData : null;
    }

    private void applyScreenData() {
        if (screen != null && screen.data.containsKey("screen_data")) {
            final Object screenData = screen.data.get("screen_data");
            // "thread_details" takes precedence over "my_inbox"; when it is present inboxMode is
            // left as it was.
            if (screenData instanceof JSONObject && ((JSONObject) screenData).has("thread_details")) {
                showThreadList = false;
            } else if (screenData instanceof JSONObject) {
                // getJSONArray throws when "my_inbox" is missing or is not an array, which keeps
                // thread mode.
                try {
                    ((JSONObject) screenData).getJSONArray("my_inbox");
                    inboxMode = true;
                } catch (JSONException e1) {
                    TdLog.logDebug(this, e1.getMessage());
                    inboxMode = false;
                }
            }
        }
        if (inboxMode) {
            View selector = views.get("viewSelector");
            List<Field2> fields = screen.fields;
            // If the selector field has no view yet, it is created at the top of contentLayout
            // from the screen field named "viewSelector".
            if (selector == null) {
                for (int i = 0; i < fields.size(); i++) {
                    Field2 field = fields.get(i);
                    if (field.name.equals("viewSelector")) {
                        addFieldView(contentLayout, 0, field);
                        selector = views.get("viewSelector");
                    }
                }
            }
            // The segment control is swapped for the custom toggle row placed right after it.
            // Hiding it also stops a later applyScreenData call, from onRefreshData, from
            // inserting a second toggle row.
            if (selector instanceof SegmentControlView && selector.getVisibility() == View.VISIBLE) {
                SegmentControlView segmentView = ((SegmentControlView) selector);
                Field2 field = segmentView.getField();
                View optionRow = buildOptionRow(field);
                contentLayout.addView(optionRow, contentLayout.indexOfChild(segmentView) + 1);
                selector.setVisibility(View.GONE);
            }
            bindHelpButton();
        }
    }

    private void connectWebsocket() {
        PubNubManager pubNubManager = PubNubManager.instance;
        final Object websocketAuth = SdkUtils.getScreenDataValue(screen, "websocket_auth");
        if (websocketAuth instanceof JSONObject) {
            // Removing the old callback first keeps a repeated bindScreen from leaving two
            // listeners registered.
            if (liveMessaging != null) {
                pubNubManager.removeListener(liveMessaging);
            }
            pubNubManager.init(pubNubManager.parseSettings((JSONObject) websocketAuth));
            liveMessaging = new PubNubEventCallback(new LiveMessageListener());
            pubNubManager.addListener(liveMessaging);
            // The action parsed here is what DecryptTask receives for each live message.
            loadRefreshAction();
        }
    }
    // endregion

    // region Data Parsing
    @Override
    public FlowData buildFormData() {
        // In inbox mode, the request for an opened message is built only from its
        // "url_request_data" keys, e.g. {"room_id": 7} gives values {room_id=7}. Any failure,
        // including no selected message or a missing key, falls back to the base form data, and
        // page loads always use the base data.
        if (isInboxMode() && !loadingMore) {
            try {
                final JSONObject remoteData = selectedMessage.getRawData().getJSONObject("url_request_data");
                final Iterator<String> remoteKeys = remoteData.keys();
                final FlowData remoteParams = new FlowData();
                final HashMap<String, Object> paramMap = new HashMap<>();
                while (remoteKeys.hasNext()) {
                    final String key = remoteKeys.next();
                    paramMap.put(key, remoteData.get(key));
                }
                remoteParams.values = paramMap;
                return remoteParams;
            } catch (Exception e1) {
                TdLog.logDebug(this, e1.getMessage());
            }
        }
        return super.buildFormData();
    }

    @Override
    public void addExtraParams(FlowData params) {
        super.addExtraParams(params);
        // Carries a consultation id from the incoming flow data into every outgoing request.
        if (flowData.values.containsKey("consultation_id")) {
            params.values.put("consultation_id", flowData.values.get("consultation_id"));
        }
    }
    // endregion

    // region Screen Display
    public void onRefreshData() {
        // Stops the pull-to-refresh spinner and rebuilds rows from the screen that onFieldsUpdated
        // just replaced.
        refreshTarget.setRefreshing(false);
        applyScreenData();
        parseCells();
        reload();
    }

    @Override
    public boolean usesScreenData() {
        return false;
    }

    @Override
    public void parseCells() {
        JSONArray list = null;
        if (screen.data.containsKey("screen_data")) {
            list = getScreenList();
        }
        // Without a screen list, the rows come from listData.
        if (list == null) {
            list = listData;
        }
        // cells is rebuilt from scratch, so rowIndex values restart at zero.
        cells.clear();
        // Inbox mode displays a different row type
        if (isInboxMode()) {
            fillMessages(list, messageRows);
            for (TDMessageV2 message : messageRows) {
                createMessageRow(message, null);
            }
        } else {
            fillThreads(list, threadRows);
            for (MessageSummary thread : threadRows) {
                // Thread titles prefer "thread_title", then "subject", else optString's empty
                // default.
                thread.subject = thread.getRawData().optString("thread_title", thread.getRawData().optString("subject"));
                ListRow row = new ListRow(thread.subject, new SpannableString(thread.updatedAtCleanStr), new SpannableString(thread.latestMessage), thread, true, this);
                // Set before the add, so the index equals the thread's position in threadRows.
                row.rowIndex = cells.size();
                addThreadRow(row, thread.subject);
            }
        }
        updateUnreadCount();
    }

    private void addThreadRow(ListRow row, String heading) {
        cells.add(row);
        // A row with this exact heading is treated as the empty-list placeholder: it is disabled
        // and shown as read, with showCarrot off and no bottom divider.
        if (heading.equals("YOU HAVE NO MESSAGES")) {
            row.showCarrot = false;
            row.viewed = true;
            row.enabled = false;
            row.hideBottomDivider = true;
            row.subLabelLower = new SpannableString(" ");
        }
    }

    @Override
    public JSONArray getScreenList() {
        Object screenData = screen.data.get("screen_data");
        if (screenData instanceof JSONObject) {
            JSONObject screenJson = ((JSONObject) screenData);
            if (isInboxMode()) {
                return screenJson.optJSONArray("my_inbox");
            } else if (showThreadList && screenJson.has("threads_list")) {
                return screenJson.optJSONArray("threads_list");
            } else {
                return screenJson.optJSONArray("thread_details");
            }
        }
        return null;
    }
    // endregion

    // region Event Handling
    @Override
    public void onApiError(ApiError result) {
        refreshTarget.setRefreshing(false);
        // The open request failed, so the row's unread indicator comes back if its message is
        // still unread.
        if (selectedRow2 != null) {
            setRowViewed(selectedRow2, false);
        }
        super.onApiError(result);
        // Resetting loadingMore lets the paginator ask for the page again.
        if (loadingMore) {
            messageController.dismissSpinner();
            loadingMore = false;
        }
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        super.onFieldsUpdated(event);
        // The screen named "MessageCenter" in the update replaces the current one; if several
        // match, the last wins.
        for (Screen s : event.screens) {
            if (s.name.equals("MessageCenter")) {
                screen = s;
            }
        }
        // Only a refresh in progress rebuilds the rows here.
        if (refreshTarget != null && refreshTarget.isRefreshing()) {
            onRefreshData();
        }
        // The clicked row is marked read in the UI and in the stored screen JSON.
        if (selectedRow2 != null) {
            setRowViewed(selectedRow2, true);
            bindRowDetails(selectedRow2);
        }
    }

    @Override
    public void onRowClicked(TableRow row) {
        // Clicks return early while SdkCore.trackingEnabled is false, and the flag is cleared
        // here, so repeated clicks are dropped while it stays false.
        if (!SdkCore.trackingEnabled) {
            return;
        }
        SdkCore.trackingEnabled = false;
        final ListRow rowVH = (ListRow) row.getTag(AssetRes.rowDataTag);
        if (rowVH.rawData != null) {
            selectedRow2 = row;
            hideRowExtras(row);
            // Inbox rows carry their message directly; thread rows find theirs in threadRows by
            // rowIndex, which parseCells set to match.
            if (isInboxMode() && rowVH instanceof DetailCell) {
                selectedMessage = ((DetailCell) rowVH).getTdMessageV2();
                selectedMessageId = selectedMessage.getId();
            } else {
                selectedMessage = threadRows.get(rowVH.rowIndex);
            }
        }
        super.onRowClicked(row);
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent responseEvent, BaseScreen.ResponseCallbackType callbackType) {
        super.onFieldsUpdated(responseEvent, callbackType);
        // A page reply passes its "pagination" object to the paginator and appends its
        // "message_rooms". Any other reply answers an opened row, which is marked viewed in the
        // model.
        if (loadingMore) {
            final JSONObject response = responseEvent.json;
            messageController.onLoadSuccess(response.optJSONObject("pagination"));
            final JSONArray messageRows = response.optJSONArray("message_rooms");
            addMessageRooms(messageRows);
        } else if (selectedRow2 != null) {
            final ListRow rowVH = (ListRow) selectedRow2.getTag(AssetRes.rowDataTag);
            setRowViewed(selectedRow2, true);
            if (rowVH.rawData != null) {
                rowVH.viewed = true;
                if (selectedMessage != null) {
                    selectedMessage.setViewed(true);
                }
            }
        }
    }

    public void refreshSelection() {
        // Only thread mode toggles here; in inbox mode the selection is left alone.
        if (!isInboxMode()) {
            toggleSelection();
        }
    }

    public void onRefreshRequested(boolean manualRefresh) {
        // Refresh goes through the normal field action path as a url action to the fixed refresh
        // endpoint. The spinner being on is what makes onFieldsUpdated rebuild the rows when the
        // reply arrives.
        final Action action = new Action();
        action.type = "url";
        action.value = "/screens/message_center/refresh";
        onFieldAction(action, null);
        if (manualRefresh) {
            refreshTarget.setRefreshing(true);
        }
    }

    @Override
    public void onPageRequested(JSONObject params) {
        // One page at a time: requests that arrive while a load is running are dropped.
        if (loadingMore) {
            return;
        }
        // Without a "fetch_action" object nothing is sent, and loadingMore stays false.
        final Object action = SdkUtils.getScreenDataValue(this.screen, "fetch_action");
        if (action instanceof JSONObject) {
            final Action targetAction = ActionParser.parseAction((JSONObject) action);
            // The paginator's params become the action's data.
            targetAction.data = params;
            onFieldAction(targetAction, null);
            loadingMore = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (messageController != null) {
            // Stops scroll-driven page requests while paused.
            messageController.detachScrollListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (liveMessaging != null) {
            // Stops live messages reaching this screen once stopped; connectWebsocket registers a
            // fresh callback on the next bindScreen.
            PubNubManager.instance.removeListener(liveMessaging);
        }
    }
    // endregion

    // region UI Management & Click Handling
    private void onHelpClicked(View view) {
        Object action;
        // Each mode opens its own help controller; nothing happens if the key holds no JSON
        // object.
        if (isInboxMode()) {
            action = SdkUtils.getScreenDataValue(screen, "vpc_inbox_help_controller");
        } else {
            action = SdkUtils.getScreenDataValue(screen, "message_center_help_controller");
        }
        if (action instanceof JSONObject) {
            Action targetAction = ActionParser.parseAction((JSONObject) action);
            onFieldAction(targetAction, null);
        }
    }

    private void onOptionToggleClicked(View view) {
        toggleSelection();
    }

    private View buildOptionRow(Field2 field2) {
        // The toggle needs at least two options. Only the first two are used, and the second is
        // selected exactly when the first is not.
        if (field2.options.size() > 1) {
            View row = LayoutInflater.from(activity).inflate(LayoutIds.optionToggleRow, null);
            FieldOption option = field2.options.get(0);
            firstOptionView = row.findViewById(AssetRes.firstOptionLabel);
            firstOptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(ColorRes2.optionTextSize));
            firstOptionView.setText(option.text);
            firstOptionView.setSelected(option.selected);
            secondOptionView = row.findViewById(AssetRes.secondOptionLabel);
            secondOptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(ColorRes2.optionTextSize));
            secondOptionView.setSelected(!option.selected);
            secondOptionView.setText(field2.options.get(1).text);
            row.setOnClickListener(optionClickListener);
            return row;
        }
        return null;
    }

    private void bindHelpButton() {
        View button = views.get("messageCenterHelp");
        if (button == null) {
            return;
        }
        button.setOnClickListener(view -> onHelpClicked(view));
    }

    private void hideRowExtras(TableRow row) {
        ResultListScreen.hideRowLoading(row);
        View manualView = row.findViewById(AssetRes.unreadIndicator);
        if (manualView != null) {
            manualView.setVisibility(View.INVISIBLE);
        }
    }

    private void setRowViewed(TableRow row, boolean isViewed) {
        ResultListScreen.showRowLoading(row);
        if (!isViewed) {
            View manualView = row.findViewById(AssetRes.unreadIndicator);
            if (manualView != null && selectedMessage != null && !selectedMessage.getViewed()) {
                manualView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void toggleSelection() {
        // Does nothing until buildOptionRow has created both labels.
        if (secondOptionView == null || firstOptionView == null) {
            return;
        }
        // Moving from the second option to the first returns to the inbox, so pagination restarts
        // from the screen's "pagination" data. Moving the other way ends pagination. The list is
        // then reloaded for the new mode, since isInboxMode reads these selections.
        if (secondOptionView.isSelected()) {
            secondOptionView.setSelected(false);
            firstOptionView.setSelected(true);
            JSONObject paginationJson = getPaginationObject();
            if (messageController != null && paginationJson != null) {
                messageController.restartWith(paginationJson);
            }
        } else {
            secondOptionView.setSelected(true);
            firstOptionView.setSelected(false);
            if (messageController != null) {
                messageController.finish();
            }
        }
        setListData(getScreenList());
    }
    // endregion

    // region Utility Methods
    private void markAllRead(JSONArray inboxList, String flagKey) {
        // The selected item is flagged in the given list and in listData, then the badge is
        // recounted.
        markArrayItemsRead(flagKey, inboxList);
        markArrayItemsRead(flagKey, listData);
        updateUnreadCount();
    }

    private void markArrayItemsRead(String flagKey, JSONArray list) {
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                final JSONObject rowObject = list.optJSONObject(i);
                // Entries are matched with JSONObject.equals against the selected message's raw
                // object, so selectedMessage must be set, as bindRowDetails checks.
                if (rowObject != null && rowObject.equals(selectedMessage.getRawData())) {
                    try {
                        rowObject.put(flagKey, true);
                    } catch (JSONException e) {
                        TdLog.logDebug(this, e.getMessage());
                    }
                    unviewedItems.remove(selectedMessage);
                }
            }
        }
    }

    private void markMessageUnread(TDMessageV2 message) {
        // The currently open message is never flagged unread; others are flagged both in the model
        // and under "read" in their raw JSON.
        if (message != null && !selectedMessageId.equals(message.getId())) {
            message.setViewed(false);
            try {
                message.getRawData().put("read", false);
            } catch (JSONException e1) {
                TdLog.logDebug(this, e1.getMessage());
            }
        }
    }

    private void updateUnreadCount() {
        // Example: two unread threads and one unread message give a badge of 3. Both lists are
        // counted as they stand, whichever mode is showing.
        collectUnviewed();
        UnreadBadge unreadBadge = activity.unreadBadge;
        if (unreadBadge != null) {
            unreadBadge.updateBadge(unviewedItems.size());
        }
    }

    private void collectUnviewed() {
        unviewedItems.clear();
        for (MessageSummary thread : threadRows) {
            if (!thread.getViewed()) {
                unviewedItems.add(thread);
            }
        }
        for (TDMessageV2 message : messageRows) {
            if (!message.getViewed()) {
                unviewedItems.add(message);
            }
        }
    }

    private String getTintColor() {
        String color = null;
        Object tint = SdkUtils.getScreenDataValue(screen, "tint_color");
        if (tint instanceof String) {
            color = tint.toString();
        }
        return color;
    }

    private void bindRowDetails(TableRow row) {
        if (row == null || selectedMessage == null || screen == null) {
            return;
        }
        row.findViewById(AssetRes.unreadIndicator).setVisibility(View.INVISIBLE);
        // In thread mode, the name and sub-label fonts are set to the message thread fonts.
        if (!isInboxMode()) {
            TDTextView descriptionView = (TDTextView) row.findViewById(AssetRes.nameLabel);
            if (descriptionView != null) {
                FontStyle.setFont(descriptionView, FontStyles.messageThreadNameFont());
            }
            TDTextView titleView = (TDTextView) row.findViewById(AssetRes.subLabel);
            if (titleView != null) {
                FontStyle.setFont(titleView, FontStyles.messageThreadSublabelFont());
            }
        }
        // Threads are flagged under "viewed" and inbox messages under "read". When a key is
        // absent, getArrayField returns listData, so listData is flagged either way; the screen is
        // then saved through sdkHelper.
        JSONArray detailsList = getArrayField("threads_list");
        JSONArray inboxList = getArrayField("my_inbox");
        markAllRead(detailsList, "viewed");
        markAllRead(inboxList, "read");
        SdkCore.sdkHelper.saveScreen(screen);
    }

    private int findMessageRowIndex() {
        // New live messages go above the first inbox row, or with none before the last child; e.g.
        // 4 children and no inbox rows give 3.
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i) instanceof MessageInboxRowView) {
                return i;
            }
        }
        return contentLayout.getChildCount() - 1;
    }

    private JSONArray getArrayField(String key) {
        // Falls back to listData when the key is missing or not an array.
        Object value = SdkUtils.getScreenDataValue(this.screen, key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return listData;
    }

    private boolean isInboxMode() {
        // The inbox shows only while the first toggle option is selected, or when no toggle was
        // built.
        return inboxMode && (firstOptionView == null || firstOptionView.isSelected());
    }
    // endregion

    // region Data Management
    public static void fillThreads(JSONArray data, ArrayList<MessageSummary> accumulator) {
        // Clears the accumulator first; null data leaves it empty, and entries that are not JSON
        // objects are skipped.
        accumulator.clear();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            final JSONObject thread = data.optJSONObject(i);
            if (thread != null) {
                accumulator.add(new MessageSummary(thread));
            }
        }
    }

    public static void fillMessages(JSONArray data, ArrayList<TDMessageV2> accumulator) {
        // Same rules as fillThreads, producing message models.
        accumulator.clear();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            final JSONObject rowObject = data.optJSONObject(i);
            if (rowObject != null) {
                accumulator.add(new TDMessageV2(rowObject));
            }
        }
    }

    private void saveInbox(JSONArray inbox) {
        // Replaces "my_inbox" in screen_data, then saves the screen even when screen_data is not a
        // JSON object.
        final Object data = screen.data.get("screen_data");
        try {
            if (data instanceof JSONObject) {
                JSONObject screenData = (JSONObject) data;
                screenData.put("my_inbox", inbox);
            }
        } catch (JSONException e1) {
            TdLog.logDebug(this, e1.getMessage());
        }
        SdkCore.sdkHelper.saveScreen(screen);
    }

    private void removeMessageFromInbox(TDMessageV2 roomToRemove) {
        // Moves the message to the front of the saved inbox: its first equal entry is removed,
        // then it is put first. Example: [A, B, C] with B incoming gives [B, A, C]; an unknown D
        // gives [D, A, B, C].
        JSONArray inbox = getArrayField("my_inbox");
        for (int i = 0; i < inbox.length(); i++) {
            JSONObject rowObject = inbox.optJSONObject(i);
            TDMessageV2 roomV2 = new TDMessageV2(rowObject);
            if (roomV2.equals(roomToRemove)) {
                inbox.remove(i);
                break;
            }
        }
        JSONArray updatedInbox = new JSONArray();
        updatedInbox.put(roomToRemove.getRawData());
        for (int i = 0; i < inbox.length(); i++) {
            updatedInbox.put(inbox.optJSONObject(i));
        }
        saveInbox(updatedInbox);
    }

    private void loadRefreshAction() {
        final Object refreshAction = SdkUtils.getScreenDataValue(this.screen, "websocket_refresh_room_action");
        // A missing action leaves the previous refreshAction in place.
        if (refreshAction instanceof JSONObject) {
            this.refreshAction = ActionParser.parseAction((JSONObject) refreshAction);
        }
    }
    // endregion

    // region Message Row Management
    private void addMessageRooms(JSONArray data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            try {
                // Each page row is inserted before the last child of contentLayout, in reply
                // order.
                addMessageRow(new TDMessageV2((JSONObject) data.get(i)), contentLayout.getChildCount() - 1);
            } catch (JSONException e1) {
                TdLog.logDebug(this, e1.getMessage());
            }
        }
        // Cleared after all rows are added, letting the next page request through.
        loadingMore = false;
    }

    private DetailCell createMessageRow(TDMessageV2 message, Integer rowNumber) {
        final DetailCell row = new DetailCell(message, getTintColor(), this, rowNumber);
        row.rightLabel = message.getUpdatedAt();
        // Rows given an explicit position use it as rowIndex; parseCells passes null, so those use
        // the count of cells before the add.
        row.rowIndex = row.getRowPosition() != null ? row.getRowPosition() : cells.size();
        addThreadRow(row, message.getTitle());
        return row;
    }

    private void addMessageRow(TDMessageV2 message, int position) {
        final DetailCell row = createMessageRow(message, position);
        // Keeps messageRows in step with the displayed rows for unread counting and duplicate
        // checks.
        messageRows.add(message);
        addRow(null, position, row);
    }

    private void removeMessageRow(TDMessageV2 message) {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i) instanceof MessageInboxRowView) {
                final MessageInboxRowView view = ((MessageInboxRowView) contentLayout.getChildAt(i));
                final DetailCell rowCell = view.getTableRowData();
                // Rows are matched by message room id. The child after the row is removed first,
                // while the row's index is still valid, then the row itself.
                if (rowCell.getTdMessageV2().getMessageRoomId() == message.getMessageRoomId()) {
                    cells.remove(rowCell);
                    contentLayout.removeViewAt(contentLayout.indexOfChild(view) + 1);
                    contentLayout.removeView(view);
                    return;
                }
            }
        }
    }

    private void removeEmptyPlaceholder() {
        // A lone empty message is the placeholder; it goes as soon as a real message arrives.
        if (messageRows.size() == 1 && messageRows.get(0).isEmpty()) {
            final TDMessageV2 placeholder = messageRows.get(0);
            messageRows.remove(placeholder);
            removeMessageRow(placeholder);
        }
    }

    private void handleIncomingMessage(TDMessageV2 newMessage) {
        removeEmptyPlaceholder();
        // Position is taken after the placeholder is gone. The room's old row is removed before
        // the new one is inserted, so it is replaced rather than duplicated.
        final int position = findMessageRowIndex();
        if (messageRows.contains(newMessage)) {
            messageRows.remove(newMessage);
            removeMessageRow(newMessage);
        }
        markMessageUnread(newMessage);
        addMessageRow(newMessage, position);
        // Finally, the saved inbox is reordered with this message first.
        removeMessageFromInbox(newMessage);
    }
    // endregion

    private class RoomUpdateCallback implements DecryptListener {
        @Override
        public void onSuccess(Object response) {
            // Decrypted replies that are not JSON objects are ignored; errors go through the
            // screen's normal API error path.
            if (response instanceof JSONObject) {
                TDMessageV2 message = new TDMessageV2((JSONObject) response);
                handleIncomingMessage(message);
            }
        }

        @Override
        public void onError(ApiError response) {
            onApiError(response);
        }
    }

    private class LiveMessageListener implements LiveMessagingListener {
        @Override
        public void onMessageReceived(EncryptedMessage message) {
            // The encrypted payload, and the member id when signed in, travel in flowData to the
            // decrypt request, which uses the refresh action from connectWebsocket. The result
            // comes back in RoomUpdateCallback.
            flowData.values.put("encrypt_message", message.getPayload());
            User member = SdkCore.currentUser;
            if (member != null) {
                flowData.values.put("logged_in_member_id", member.getMemberID());
            }
            new DecryptTask(activity, refreshAction, flowData, new RoomUpdateCallback()).run();
        }

        @Override
        public void onError() {
            // Live messaging errors are only logged.
            TdLog.logDebug(this, "LiveMessagingListener onError()");
        }
    }
}
