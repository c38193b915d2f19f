/*
 * Gson deserializer for QBTagsQuery: it parses a JSON object with plain Gson and maps any other
 * element to null.
 */
package com.quickblox.messages.a;

import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.quickblox.messages.model.QBTagsQuery;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

@Instrumented
public class e_2 implements JsonDeserializer<QBTagsQuery> {
    public QBTagsQuery a(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        // The object is written back to text and parsed by a fresh Gson through the New Relic
        // wrapper, so adapters registered on the outer Gson do not apply here; arrays, primitives
        // and null give null.
        return json.isJsonObject() ? GsonInstrumentation.fromJson(new Gson(), json.toString(), QBTagsQuery.class) : null;
    }

    @Override
    public QBTagsQuery deserialize(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) {
        // Gson calls this; it only delegates to a.
        return a(json, type, jsonDeserializationContext);
    }
}
