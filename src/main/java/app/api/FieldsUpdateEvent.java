package app.api;

import android.content.Context;

import app.ui.FieldHost;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.SdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A server answer to a screen's request: the screens, fields and actions it carries, parsed, plus
 * its free "payload", "result_data", "url" and "values" parts. The host is the view that started
 * the request; it is kept only when it is a FieldHost (a button showing a spinner).
 */
public class FieldsUpdateEvent {
    public final JSONObject json;
    public final WeakReference<FieldHost> hostRef;
    public final ArrayList<Screen> screens = new ArrayList<>();
    public final ArrayList<Field2> fields = new ArrayList<>();
    public final ArrayList<Action> actions = new ArrayList<>();
    public final JSONObject payload;
    public final JSONObject resultData;
    public final JSONObject values;
    public final String url;
    /** The request data that produced this answer; the next screen's flow starts from it. */
    public FlowData source;

    public FieldsUpdateEvent(Object host, JSONObject json) {
        this.json = json != null ? json : new JSONObject();
        this.hostRef = new WeakReference<>(host instanceof FieldHost ? (FieldHost) host : null);
        Context context = host instanceof Context ? (Context) host : SdkCore.appContext;
        JSONArray screenArray = this.json.optJSONArray("screens");
        if (screenArray != null) {
            int appVersion = context != null ? SdkUtils.getVersionCode(context) : 0;
            for (int i = 0; i < screenArray.length(); i++) {
                JSONObject screenJson = screenArray.optJSONObject(i);
                if (screenJson != null) {
                    screens.add(ActionParser.parseScreen(screenJson, null, appVersion));
                }
            }
        }
        JSONArray fieldArray = this.json.optJSONArray("fields");
        if (fieldArray != null) {
            for (int i = 0; i < fieldArray.length(); i++) {
                JSONObject fieldJson = fieldArray.optJSONObject(i);
                if (fieldJson != null) {
                    fields.add(ActionParser.parseField(fieldJson, fields, false, null, null));
                }
            }
        }
        JSONArray actionArray = this.json.optJSONArray("actions");
        if (actionArray != null) {
            for (int i = 0; i < actionArray.length(); i++) {
                Action action = ActionParser.parseAction(actionArray.optJSONObject(i));
                if (action != null) {
                    actions.add(action);
                }
            }
        }
        payload = this.json.optJSONObject("payload");
        resultData = this.json.optJSONObject("result_data");
        values = this.json.optJSONObject("values");
        url = this.json.has("url") ? this.json.optString("url") : null;
    }

    /** The "action" name the server put in the answer, or null. */
    public String getAction() {
        return json.has("action") ? json.optString("action") : null;
    }

    /** True when the answer carries screens, fields or actions. */
    public boolean hasChanges() {
        return !screens.isEmpty() || !fields.isEmpty() || !actions.isEmpty();
    }

    /** True when the answer reports an "error" or "errors". */
    public boolean hasErrors() {
        return json.has("error") || json.has("errors");
    }
}
