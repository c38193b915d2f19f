/*
 * Gson deserializer that reads the name field of a JSON object and returns the
 * QBNotificationChannel whose caption equals it, defaulting to PULL.
 */
package com.quickblox.messages.a;

import com.quickblox.messages.model.QBNotificationChannel;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class c_2 implements JsonDeserializer<QBNotificationChannel> {

    public QBNotificationChannel a(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        QBNotificationChannel[] values = QBNotificationChannel.values();
        // The element must be an object with a name field; any other shape throws here before the
        // default is reached.
        String name = json.getAsJsonObject().get("name").getAsString();

        // Kept when no caption matches: {"name":"xyz"} gives PULL.
        QBNotificationChannel result = QBNotificationChannel.PULL;

        // Stops at the first match, so the earliest constant wins if captions repeat.
        for (QBNotificationChannel channel : values) {
            if (channel.getCaption().equals(name)) {
                result = channel;
                break;
            }
        }

        return result;
    }

    @Override
    public QBNotificationChannel deserialize(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        // Gson calls this; it only delegates to a.
        return a(json, type, jsonDeserializationContext);
    }
}
