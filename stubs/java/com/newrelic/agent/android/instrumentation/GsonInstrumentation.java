// Stands in for the New Relic Android agent (com.newrelic.agent.android, not served by any registry): each instrumentation wrapper hands on to the wrapped call.
package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;

public class GsonInstrumentation {
    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
