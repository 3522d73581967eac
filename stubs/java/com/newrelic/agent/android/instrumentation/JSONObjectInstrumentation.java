// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): each instrumentation wrapper hands on to the wrapped call.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

public class JSONObjectInstrumentation {
    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
