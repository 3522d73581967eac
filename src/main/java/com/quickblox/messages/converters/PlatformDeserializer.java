/*
 * Gson deserializer that reads the "name" field of a JSON object and returns the QBPlatform whose
 * caption equals it, or ANDROID when none matches.
 */
package com.quickblox.messages.converters;

import com.quickblox.messages.model.QBPlatform;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class PlatformDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parsePlatform(json, typeOfT, context);
    }

    public QBPlatform parsePlatform(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBPlatform[] platforms = QBPlatform.values();
        QBPlatform result = QBPlatform.ANDROID; // default value

        // A non-object throws IllegalStateException; a missing "name" gives a
        // NullPointerException. Matching is exact and case-sensitive.
        String stringValue = json.getAsJsonObject().get("name").getAsString();

        for (QBPlatform platform : platforms) {
            if (platform.getCaption().equals(stringValue)) {
                result = platform;
                break;
            }
        }

        return result;
    }
}
