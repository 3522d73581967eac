/*
 * Builds a field's header from JSON: a title, a subtitle, a list of action entries and a list of
 * detail entries, and keeps the raw object too. The two-argument constructor reads the header keys
 * and passes the arrays to parseActions and parseMessageDetails. These wrap each element in a
 * ConsultationAction or a MessageDetail and skip elements that are not objects. ConsultationAction
 * is an inner class that parses one action entry.
 */
package com.gardafen.members.sdk.data;

import app.ui.TdLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gardafen.members.sdk.utils.ActionParser;

public final class FieldData {
    public Field2  field;
    public String  headerSubtitle;
    public String  headerTitle;
    public ArrayList<ConsultationAction>  actions;
    public ArrayList<MessageDetail>  details;
    /**
     * The JSON given to the constructor, kept as passed so keys not copied into the fields above
     * stay reachable.
     */
    public JSONObject rawFieldData;

    public FieldData() {
    }

    public JSONObject getRawFieldData() {
        return rawFieldData;
    }

    /**
     * A null array yields an empty list. An element that is not an object is logged and skipped.
     * An entry whose own keys fail is still added, because ConsultationAction catches its own
     * JSONException.
     */
    public ArrayList<ConsultationAction> parseActions(JSONArray actions) {
        ArrayList<ConsultationAction> result = new ArrayList<ConsultationAction>();

        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    JSONObject action = actions.getJSONObject(i);
                    ConsultationAction parsedAction = new ConsultationAction(action);

                    result.add(parsedAction);
                } catch (JSONException e) {
                    TdLog.logError(this, "Failed to parse field data action.");
                }
            }
        }

        return result;
    }

    /**
     * Each detail is built with this.field, so field must already be set; the constructor assigns
     * it before calling this.
     */
    public ArrayList<MessageDetail> parseMessageDetails(JSONArray details) {
        ArrayList<MessageDetail> result = new ArrayList<MessageDetail>();

        if (details != null) {
            for (int i = 0; i < details.length(); i++) {
                try {
                    JSONObject detail = details.getJSONObject(i);
                    MessageDetail parsedDetail = new MessageDetail(detail, this.field);

                    result.add(parsedDetail);
                } catch (JSONException e) {
                    TdLog.logError(this, "Failed to parse message detail.");
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "FieldData{" +
                "field=" + field +
                ", headerSubtitle='" + headerSubtitle + '\'' +
                ", headerTitle='" + headerTitle + '\'' +
                ", actions=" + actions +
                ", details=" + details +
                '}';
    }

    /**
     * Non-static, so each instance keeps a reference to the FieldData that created it.
     */
    public class ConsultationAction {
        String name;
        Action action;
        String title;
        String leftImage;
        String textColor;
        JSONObject jsonObject;

        /**
         * jsonObject is stored first so it survives a failed parse. name, title and textColor are
         * required: a missing one stops the read and leaves that field and every later one null. A
         * missing leftImage becomes an empty string.
         */
        ConsultationAction(JSONObject jsonObject) {
            try {
                this.jsonObject = jsonObject;
                this.name = jsonObject.getString("name");
                this.title = jsonObject.getString("title");
                this.leftImage = jsonObject.optString("leftImage");
                this.textColor = jsonObject.getString("textColor");
                this.action = ActionParser.parseAction(jsonObject.getJSONObject("action"));
            } catch (JSONException e) {
                TdLog.logError(this, "Failed to parse consultation action.");
            }
        }

        public Action getAction() {
            return action;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public String getLeftImage() {
            return leftImage;
        }

        public String getName() {
            return name;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return "ConsultationAction{" +
                    "action=" + action +
                    ", name='" + name + '\'' +
                    ", title='" + title + '\'' +
                    ", leftImage='" + leftImage + '\'' +
                    ", textColor='" + textColor + '\'' +
                    '}';
        }
    }

    /**
     * With a null field the constructor returns at once, so every member stays null, including
     * actions and details. Missing header keys give empty strings for the titles and empty lists
     * for actions and details.
     */
    public FieldData(JSONObject fieldData, Field2 field) {
        if (field == null)
            return;

        this.rawFieldData = fieldData;
        this.field = field;

        this.headerSubtitle = fieldData.optString("header_subtitle");
        this.headerTitle = fieldData.optString("header_title");
        this.actions = this.parseActions(fieldData.optJSONArray("header_action_fields"));
        this.details = this.parseMessageDetails(fieldData.optJSONArray("header_details"));
    }
}
