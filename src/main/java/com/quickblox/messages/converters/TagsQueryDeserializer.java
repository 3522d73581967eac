/*
 * Gson deserializer that turns a JSON object into a QBTagsQuery by writing it back to text and
 * parsing that with a new default Gson, through New Relic's instrumentation wrapper. Any
 * non-object element, including JSON null, yields null.
 */
package com.quickblox.messages.converters;

import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.quickblox.messages.model.QBTagsQuery;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

@Instrumented
public class TagsQueryDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseTagsQuery(json, typeOfT, context);
    }

    public QBTagsQuery parseTagsQuery(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        if (!json.isJsonObject()) {
            return null;
        }

        // A fresh default Gson replaces the passed context, so adapters registered on the outer
        // Gson do not apply to QBTagsQuery's fields.
        Gson codec = new Gson();
        return GsonInstrumentation.fromJson(codec, json.toString(), QBTagsQuery.class);
    }
}
