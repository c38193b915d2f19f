/*
 * Gson deserializer that turns a JSON string into the QBEventType whose caption equals it, and
 * defaults to ONE_SHOT when none does.
 */
package com.quickblox.messages.a;

import com.quickblox.messages.model.QBEventType;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class b_2 implements JsonDeserializer<QBEventType> {

    public QBEventType a(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        QBEventType[] values = QBEventType.values();
        // The default stays when no caption matches; for example, an unknown value gives ONE_SHOT.
        QBEventType result = QBEventType.ONE_SHOT;

        // The loop breaks on the first match, so constants earlier in declaration order win when
        // captions repeat.
        for (QBEventType eventType : values) {
            if (eventType.getCaption().equals(json.getAsString())) {
                result = eventType;
                break;
            }
        }

        return result;
    }

    @Override
    public QBEventType deserialize(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        // Gson calls this; it only delegates to a.
        return a(json, type, jsonDeserializationContext);
    }
}
