package com.gardafen.members.sdk.data;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import campaigns.CampaignNotification;
import com.activeandroid.Model;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Table} class used to model an Action
 */
@Table(name = "actions")
@Instrumented
public final class Action extends Model {
    /**
     * Key for the JSON type in the action data
     */
    public static final String TYPE_KEY = "type";

    /**
     * Key for the JSON data in the action data
     */
    public static final String URL_REQUEST_DATA_KEY = "url_request_data";

    /**
     * Key for the JSON value in the action data
     */
    public static final String VALUE_KEY = "value";

    /**
     * Each action type constant has a value equal to its own name.
     */
    public static final String TDActionNavPushViewController = "TDActionNavPushViewController";

    public static final String TDActionNavCloseModalScreen = "TDActionNavCloseModalScreen";

    public static final String TDActionNavDismissDialog = "TDActionNavDismissDialog";

    public static final String TDActionNavDismissDialogAsync = "TDActionNavDismissDialogAsync";

    public static final String TDActionNavShowHUD = "TDActionNavShowHUD";

    public static final String TDActionNavHighlightSuggestionChip =
            "TDActionNavHighlightSuggestionChip";

    public static final String TDActionNavActivateSuggestionChip = "TDActionNavActivateSuggestionChip";

    public static final String TDActionNavShowPlaceholderBubble = "TDActionNavShowPlaceholderBubble";

    public static final String TDActionNavGetGeolocation = "TDActionNavGetGeolocation";

    public static final String TDActionNavForwardActionField = "TDActionNavForwardActionField";

    public static final String TDActionNavForwardUrlRequestParams =
            "TDActionNavForwardUrlRequestParams";

    /** The {@link CampaignNotification} related to this action, if any */
    @Column(name = "notification")
    public CampaignNotification notification;

    /** The JSON data of the action */
    public JSONObject data;

    /**
     * The JSONObject field above has no column, so this byte array is what is stored under the
     * "data" column.
     */
    @Column(name = "data")
    public byte[] dbData;

    /** Key used to track this action, see {@link #shouldTrackAction()} */
    @Column(name = "trackingKey")
    public String trackingKey;

    @Column(name = "needsValidation")
    public boolean needsValidation;

    /** The type of the action/command to invoke */
    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    @Column(name = "method")
    public String method;

    /**
     * Not a column. The list starts empty rather than null, so callers can add to it without a
     * check.
     */
    public ArrayList<String> preNavigation = new ArrayList<>();

    public ArrayList<String> postNavigation = new ArrayList<>();

    /**
     * Database column for {@link Action#preNavigation}
     */
    @Column(name = "preNavigation")
    public String dbPreNavigation = "";

    /** Database column for {@link Action#postNavigation} */
    @Column(name = "postNavigation")
    public String dbPostNavigation = "";

    /**
     * Creates a copy of {@code this} attached to the given screen and field.
     *
     * @param screen screen of the copy
     * @param field field of the copy
     * @return copy of {@code this}
     */
    public Action deepCopy(Screen screen, Field2 field) {
        // Only the fields assigned below carry over. On the copy, method and the db* columns keep
        // their defaults.
        Action ancestor = new Action();

        // The copy is rebuilt from the string form so it shares no JSONObject with this action. If
        // parsing fails, the copy's data stays null.
        if (data != null) {
            try {
                ancestor.data = new JSONObject(data.toString());
            } catch (JSONException e) {
            }
        }

        ancestor.needsValidation = needsValidation;
        ancestor.type = type;
        ancestor.value = value;
        // New lists, so edits to the copy's navigation never reach this action.
        ancestor.preNavigation = new ArrayList<String>(preNavigation);
        ancestor.postNavigation = new ArrayList<String>(postNavigation);
        ancestor.trackingKey = trackingKey;
        ancestor.field = field;
        ancestor.screen = screen;
        // The notification is shared by reference, not copied.
        ancestor.notification = notification;

        return ancestor;
    }

    /**
     * Points to the parent {@link Screen} of this {@link Action}
     */
    @Column(name = "screen")
    public Screen screen;

    /**
     * Points to the parent {@link Field} of this {@link Action}
     */
    @Column(name = "field")
    public Field2 field;

    /**
     * Indicates if this is a network action
     *
     * @return {@code true} if the type is "url" or "alert_url"
     */
    public boolean isNetworkAction() {
        // Throws NullPointerException when type is null.
        return type.equals("url") || type.equals("alert_url");
    }

    /**
     * Indicates if the instance should be tracked
     *
     * @return {@code true} if a tracking key is set
     */
    public boolean shouldTrackAction() {
        // An empty key counts as not tracked, the same as null.
        return trackingKey != null && !trackingKey.isEmpty();
    }

    @Override public String toString() {
        return "Action{"
                + "type='"
                + type
                + '\''
                + ", value='"
                + value
                + '\''
                + ", data='"
                + data
                + '\''
                + '}';
    }
}
