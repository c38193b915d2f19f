/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging
 * (firebase-messaging is not served). There is no messaging service behind it, so no token can
 * be had: getToken fails the way it does on a device without Google Play services.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A task that has already failed with IOException("SERVICE_NOT_AVAILABLE"). */
    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
