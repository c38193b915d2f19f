package com.gardafen.members;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gardafen.members.sdk.SdkCore;

import app.PushNotificationTracker;
import app.db.AppStrings;

import java.util.Map;

import org.json.JSONObject;

/**
 * The app's push messaging service (declared for com.google.firebase.MESSAGING_EVENT). A push
 * message is handed to the listener, then shown as a notification whose tap opens the launcher
 * activity with the push's text and payload (see PushNotificationTracker.applyExtras); a new
 * push token is registered with the server.
 */
public final class MembersMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The listener receives the raw data as a JSON string before the notification is built.
        SdkCore.listener.onPushReceived(new JSONObject(data).toString());
        // A push without "text" passes null as the text. Every push is posted under the one id
        // below, so a new push replaces the notification of the previous one.
        Notification notification = SdkCore.listener.buildNotification(getString(AppStrings.app_name), data.get("text"), this,
                PushNotificationTracker.findAppMainActivity(this, ""), data, false, "NOTIFICATION_CHANNEL_ID_GENERAL");
        // Id 4: ids 1 to 3 are the app's own notifications (geofence and waiting room, session,
        // foreground services).
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(4, notification);
    }

    @Override
    public void onNewToken(String token) {
        // Any token change re-registers the device.
        SdkCore.listener.registerDevice();
    }
}
