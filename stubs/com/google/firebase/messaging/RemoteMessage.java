/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage
 * (firebase-messaging is not served): a push message as delivered to FirebaseMessagingService,
 * made from the delivery intent's extras; its data are the extras' string values.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /** The message's data payload (key and value strings). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Reserved google.* keys are kept, unlike the real getData.
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
