/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging
 * (firebase-messaging is not served). The push token is made on the device: a random UUID, made
 * on first use and kept in the app's preferences (file "com.google.firebase.messaging"), so the
 * app's registration (POST /push/register) and open reports carry it. No messaging service is
 * behind it: a push server that knew the token could not reach the device through it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A completed task with the device's token (a failed one when no application is running). */
    public synchronized Task<String> getToken() {
        Context context;
        try {
            // The library learns the application context at start (its init provider); the
            // stand-in asks the running process for it.
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        if (context == null) {
            return Tasks.forException(new IllegalStateException("no application"));
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Kept until app data is cleared; the real service can rotate tokens, reported via
            // onNewToken.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
