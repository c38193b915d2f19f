/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging is not served): the base of the app's messaging service, declared in the
 * manifest for the action com.google.firebase.MESSAGING_EVENT. A delivery is a start intent: one
 * with that action is a push message (its extras are the message's data) and goes to
 * onMessageReceived; one with the action com.google.firebase.messaging.NEW_TOKEN (extra "token")
 * goes to onNewToken. Each runs on a worker thread; the service stops itself after it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                } else if (intent != null) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
                stopSelf(startId);
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }
}
