/*
 * Gson deserializer that reads the "name" field of a JSON object and returns the
 * QBNotificationChannel whose caption equals it, or PULL when none matches.
 */
package com.quickblox.messages.converters;

import com.quickblox.messages.model.QBNotificationChannel;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class NotificationChannelDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseNotificationChannel(json, typeOfT, context);
    }

    public QBNotificationChannel parseNotificationChannel(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBNotificationChannel[] channels = QBNotificationChannel.values();
        QBNotificationChannel result = QBNotificationChannel.PULL; // default value

        // A non-object throws IllegalStateException; a missing "name" makes get return null, so
        // getAsString throws NullPointerException. Matching is exact and case-sensitive.
        String stringValue = json.getAsJsonObject().get("name").getAsString();

        for (QBNotificationChannel channel : channels) {
            if (channel.getCaption().equals(stringValue)) {
                result = channel;
                break;
            }
        }
        return result;
    }
}
