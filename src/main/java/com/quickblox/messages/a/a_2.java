/*
 * Gson deserializer that turns a JSON string into the QBEnvironment whose caption equals it, and
 * falls back to DEVELOPMENT when no caption matches.
 */
package com.quickblox.messages.a;

import com.quickblox.messages.model.QBEnvironment;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class a_2 implements JsonDeserializer<QBEnvironment> {

    /**
     * Returns the first constant in declaration order whose caption matches; the element must be
     * readable as a string, and "xyz" with no match gives DEVELOPMENT.
     */
    public QBEnvironment a(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        for (QBEnvironment environment : QBEnvironment.values()) {
            if (environment.getCaption().equals(json.getAsString())) {
                return environment;
            }
        }
        return QBEnvironment.DEVELOPMENT;
    }

    @Override
    public QBEnvironment deserialize(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        // Gson calls this; it only delegates to a, which can also be called directly.
        return a(json, type, jsonDeserializationContext);
    }
}
