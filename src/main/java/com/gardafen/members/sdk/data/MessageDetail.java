/*
 * Parses one header detail from JSON into a title, a value, a full-line flag and a list of links;
 * FieldData.parseMessageDetails creates these.
 */
package com.gardafen.members.sdk.data;

import app.ui.TdLog;
import app.ui2.JsonArrayKt;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gardafen.members.sdk.utils.ActionParser;

public final class MessageDetail {
    public ArrayList<Link>  links;
    public String title;
	public String value;
	public boolean isFullLine;

    /**
     * links is created and isFullLine set before the try, so a failed parse still leaves an empty
     * list and false. title and value are required, so a missing title also leaves value null and
     * skips links. Any link objects are passed to ActionParser.parseLinks together with the field.
     */
    MessageDetail(JSONObject detail, Field2 field) {
        this.links = new ArrayList<Link>();

        this.isFullLine = false;

        try {
            this.title = detail.getString("title");
            this.value = detail.getString("value");
            this.isFullLine = detail.optBoolean("isFullLine");

            JSONArray  links = detail.optJSONArray("links");

            if (links != null) {
                this.links.addAll(ActionParser.parseLinks(JsonArrayKt.toJsonObjects(links),null,field));
            }
        } catch (JSONException e) {
            TdLog.logError(this, "Failed to parse message details.");
        }
    }

	public boolean isFullLine() {
		return isFullLine;
	}

	@Override
    public String toString() {
        return "MessageDetail{" +
                "title='" + title + '\'' +
                ", value='" + value + '\'' +
				", links=" + links +
				", isFullLine=" + isFullLine +
                '}';
    }
}
