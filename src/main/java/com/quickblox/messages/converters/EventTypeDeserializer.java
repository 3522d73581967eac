/*
 * Gson deserializer that reads a JSON string and returns the QBEventType whose caption equals it,
 * or ONE_SHOT when none matches.
 */
package com.quickblox.messages.converters;

import com.quickblox.messages.model.QBEventType;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class EventTypeDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseEventType(json, typeOfT, context);
    }

    public QBEventType parseEventType(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBEventType[] eventTypes = QBEventType.values();
        QBEventType result = QBEventType.ONE_SHOT;
        // getAsString throws for a JSON object, array or null. The comparison is exact and
        // case-sensitive, and the first constant with a matching caption wins.
        String stringValue = json.getAsString();
        for (QBEventType eventType : eventTypes) {
            if (eventType.getCaption().equals(stringValue)) {
                result = eventType;
                break;
            }
        }
        return result;
    }
}
