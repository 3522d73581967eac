/*
 * Gson deserializer that reads a JSON string and returns the QBEnvironment whose caption equals
 * it, or DEVELOPMENT when none matches.
 */
package com.quickblox.messages.converters;

import com.quickblox.messages.model.QBEnvironment;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class EnvironmentDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseEnvironment(json, typeOfT, context);
    }

    public QBEnvironment parseEnvironment(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBEnvironment[] environments = QBEnvironment.values();
        QBEnvironment result = QBEnvironment.DEVELOPMENT;
        // getAsString throws for a JSON object, array or null. The comparison is exact and
        // case-sensitive, and the first constant with a matching caption wins.
        String stringValue = json.getAsString();
        for (QBEnvironment environment : environments) {
            if (environment.getCaption().equals(stringValue)) {
                result = environment;
                break;
            }
        }
        return result;
    }
}
