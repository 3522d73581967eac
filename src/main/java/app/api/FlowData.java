package app.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The values a flow of screens collects: each screen adds its field values and request parameters,
 * the next screen starts from a copy, and a request sends them as its body.
 */
public class FlowData {
    public HashMap<String, Object> values = new HashMap<>();

    /**
     * Copies every value of the other flow over the same-named ones here. A null flow changes nothing.
     */
    public void mergeFrom(FlowData other) {
        if (other != null) {
            values.putAll(other.values);
        }
    }

    /**
     * Adds each top-level key of the JSON object; JSONObject.NULL becomes null.
     */
    public void addJson(JSONObject json) {
        if (json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            values.put(key, value == JSONObject.NULL ? null : value);
        }
    }
}
