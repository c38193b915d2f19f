/*
 * Gson deserializer that reads the name field of a JSON object and returns the QBPlatform whose
 * caption equals it, defaulting to ANDROID.
 */
package com.quickblox.messages.a;

import com.quickblox.messages.model.QBPlatform;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class d_2 implements JsonDeserializer<QBPlatform> {

    public QBPlatform a(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        QBPlatform[] values = QBPlatform.values();
        // The element must be an object with a name field; any other shape throws here before the
        // default is reached.
        String name = json.getAsJsonObject().get("name").getAsString();

        // Kept when no caption matches: {"name":"xyz"} gives ANDROID.
        QBPlatform result = QBPlatform.ANDROID;

        // Stops at the first match, in declaration order.
        for (QBPlatform platform : values) {
            if (platform.getCaption().equals(name)) {
                result = platform;
                break;
            }
        }

        return result;
    }

    @Override
    public QBPlatform deserialize(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        // Gson calls this; it only delegates to a.
        return a(json, type, jsonDeserializationContext);
    }
}
