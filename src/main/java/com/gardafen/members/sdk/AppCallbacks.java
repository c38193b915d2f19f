/*
 * Default callbacks that the SDK calls on the host app. The timer services reach the same methods
 * through SdkCore.listener. Most hooks do nothing or return false, null or empty, and are left for
 * subclasses. The credential getters read RegistrationManager and turn null into an empty string.
 * Analytics go to the debug log and SdkCore. The class also builds notifications, looks up
 * localized text, gets the device location through a lazily created GeofenceHandler and registers
 * the push token on a background thread.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.google.firebase.iid.FirebaseInstanceId;

import app.ui.EventCategory;
import app.ui.AppUtils;
import app.ui.IntentData;
import app.ui.DebugLog;

import app.db.DrawableIds;

import app.network.ApiClient;

import threading.BackgroundExecutor;

import geofence.GeofenceHandler;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.NotificationCompat;

/**
 * Purpose: Used to notify application callbacks.<br/>
 * <p></p>
 */
public class AppCallbacks {

    /**
     * Receives the current location, created on first use.
     */
    protected GeofenceHandler locationHelper;

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * buildNotification calls this only for non-null extras, and before it sets the target class,
     * so keys an override puts on the intent reach the launched activity.
     */
    public void applyExtras(Intent intent, Map<String, String> extras) {

    }

    public void onAction(String action) {
    }

    public void onAppBackground() {
    }

    public void onPushReceived(String data) {
    }

    public boolean isSessionActive() {
        return false;
    }

    /**
     * Returns null by default, so callers must be ready for no parsed data.
     */
    public IntentData parseIntent(Intent intent) {
        // no-op
        return null;
    }

    /**
     * Returns the server URL, or an empty string when none is registered; it reads the getter
     * twice, once for the check and once for the value.
     */
    public String getAppId() {
          return (RegistrationManager.getServerUrl() == null) ? "" : RegistrationManager.getServerUrl();
    }

    /** The call center number named in account error messages; subclasses provide it. */
    public String getCallCenterPhone() {
        return "";
    }

    /**
     * Returns the client token, or an empty string when it is null.
     */
    public String getAppKey() {
        return (RegistrationManager.getClientToken() == null) ? "" : RegistrationManager.getClientToken();
    }

    /**
     * Returns the refresh token, or an empty string when it is null.
     */
    public String getAppSecret() {
        return (RegistrationManager.getRefreshToken() == null) ? "" : RegistrationManager.getRefreshToken();
    }

    /**
     * The timer services open this class when their notification is tapped.
     */
    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    public int getNotificationIcon() {
        return DrawableIds.ic_notification;
    }

    public void onContextReady(Context context) {
    }

    public void onLocalPush(EventCategory eventCategory, String dueText) {
    }

    public void onLocalPushWithData(EventCategory eventCategory, String dueText, Map<String, String> extras) {
    }

    /**
     * Same as trackEventAndReport with report set to false: the event is logged and sent to
     * SdkCore only.
     */
    public void trackEvent(String category, String event, String text) {
        trackEventAndReport(category, event, text, false);
    }

    /**
     * Only logs by default; a subclass may forward to a real analytics client.
     */
    public void trackAppsFlyerEvent(String action, String category, String label) {
        DebugLog.info(SdkCore.class, " App Flyer analytics event: " + action +
                ", category: " + category + ", label: " + label);
    }

    public void trackAppsFlyerEventWithValues(String action, Map<String, Object> values) {
        DebugLog.info(SdkCore.class, " App Flyer analytics event: " + action +
                ", values: " + values);
    }

    /**
     * Always logs and forwards to SdkCore.trackEvent. With report set,
     * trackEventAndReport("Login", e, t, true) also passes {type=event, name=Login} to any
     * registered string map callback and calls trackAppsFlyerEventWithValues("Login",
     * {success=true}).
     */
    public void trackEventAndReport(String category, String event, String text, boolean report) {
        DebugLog.info(SdkCore.class, " analytics event: " + category +
                ", category: " + event + ", label: " + text);
        SdkCore.trackEvent(category, event, text);
        if (report) {
            // When no callback is registered, this step is skipped but the values are still
            // tracked.
            RegistrationManager.StringMapCallback mapCallback = RegistrationManager.getStringMapCallback();
            if (mapCallback != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "event");
                map.put("name", category);
                mapCallback.onResult(map);
            }
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("success", true);
            trackAppsFlyerEventWithValues(category, eventValues);
        }
    }

    public void logScreen(String screen) {
        SdkCore.trackView(screen);
    }

    /**
     * The builder is created without a channel, the deprecated form that the suppression covers;
     * the small icon comes from SdkCore.listener, which need not be this instance.
     */
    @SuppressWarnings("deprecation")
    public Notification buildNotification(String title, String body, Context context, Class<?> className, Map<String, String> extras, boolean eventBased, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(SdkCore.listener.getNotificationIcon())
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setContentTitle(title);

        // Event-based notices get the phone_ring sound from the app's raw resources and an
        // immediate vibration. The pattern waits 100 ms, then gives six 1500 ms buzzes with 2500
        // ms gaps, about 21.6 s in all; -1 means it does not repeat.
        if (eventBased) {
            Uri soundLocation = Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring");
            builder.setSound(soundLocation);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[] { 100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500 }, -1);
            }
        }

        int androidVer = Build.VERSION.SDK_INT;
        // Every notification built here is marked as an alarm, whatever its channel.
        builder.setCategory(Notification.CATEGORY_ALARM);

        // A null channelId leaves the notification without a channel.
        if (androidVer >= Build.VERSION_CODES.O) { // notification with channel id for android 8 and greater
            if (channelId != null) {
                builder.setChannelId(channelId);
            }
        }

        Intent intent = new Intent();
        if (extras != null) {
            applyExtras(intent, extras);
        }
        // setClass runs after applyExtras, so the given class replaces any component an override
        // sets.
        intent.setClass(context, className);
        // Request code 0 with FLAG_UPDATE_CURRENT: intents that differ only in extras share one
        // PendingIntent, and the newest extras replace the older ones.
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(launchIntent);
        return builder.build();
    }

    public void onException(Exception exception) {
    }

    public void onProgress(int level) {
    }

    public void onActivityAttached(MainActivity activity) {
    }

    /**
     * Looks up the translation of a key and formats it with the given arguments.
     *
     * @param key  the string to translate
     * @param args format arguments
     * @return the formatted string, or the unformatted one if formatting fails
     */
    public String getLocalizedString(String key, Object... args) {
        // An untranslated key is used as the format string itself.
        String translatedValue = SdkCore.translations.get(key);
        if (translatedValue != null) {
            key = translatedValue;
        }
            try {
               // Formats with the configured locale of the app. Any exception, such as missing
               // arguments or an unknown conversion, is logged, and the text comes back
               // unformatted.
               return String.format(SdkCore.context.getResources().getConfiguration().locale, key, args);
            }
            catch (Exception e) {
                DebugLog.error(this, "getLocalizedString error: " + e.getMessage() + ", for string: " + key);
               return key;
        }
    }

    /**
     * Stores the location of use to lookup nearby provider/facilities.
     *
     * @param currentLocation The {@link Location} used in lookups
     */
    public void updateLocation(Location currentLocation) {
        // Created on first use; startLocationUpdates shares the same helper.
        if (locationHelper == null)
            locationHelper = new GeofenceHandler();
        locationHelper.handleLocation(currentLocation);
    }

    /**
     * Requests the device location and stores it once it is available.
     */
    public void startLocationUpdates() {

        if (locationHelper == null) {
            locationHelper = new GeofenceHandler();
        }
        try {
            // getLastLocation answers asynchronously; the listener stores the location when the
            // task completes.
            Task<Location> task = LocationServices.getFusedLocationProviderClient(SdkCore.context).getLastLocation();
            // The listener gets the same task it was added to; onLocationResult reads the captured
            // one.
            task.addOnCompleteListener(result -> onLocationResult(task, result));
        } catch (java.lang.NoSuchMethodError ex) {
            // location API not available on this device
        }
    }

    private void onLocationResult(Task task, Task task1) {
        // A successful task can still hold a null location when none is known; it is passed on
        // unchanged.
        if (task.isSuccessful()) {
            updateLocation((Location)task.getResult());
        }
    }

    /**
     * Sends the push token to the server: it needs a token, an app configuration, a non-embedded
     * app and a logged-in session. The POST runs on a new thread for each call, so this method
     * returns before the outcome is known.
     */
    public void registerDevice() {
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        // getToken can return null before a token exists; this call then only logs and exits.
        final String token = instanceID.getToken();

        DebugLog.info(this, "registerDeviceInfoForPush, is sdk: " + AppUtils.isEmbedded() + " ,has token: " + (token != null));

        if (token != null && SdkCore.appConfig != null && !AppUtils.isEmbedded()) {
            if (SdkCore.session == null) {
                DebugLog.info(this, "registerDeviceInfoForPush, exiting: no logged in user");
                return;
            }

            final Runnable registerTask = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("FirebaseToken", token);

                    // The first element of the result tells whether the call succeeded; it only
                    // decides which message is logged.
                    if (SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, "/push/register", params, false).first) {
                        DebugLog.info(this, "registerDeviceInfoForPush: device successfully registered");
                    }
                    else {
                        DebugLog.error(this, "registerDeviceInfoForPush: failed to register device");
                    }
                }
            };
            BackgroundExecutor.INSTANCE.newThread(registerTask, "registerDeviceInfoForPush").start();
        }
        else {
            // Reached when the token, the app configuration or the non-embedded check fails.
            DebugLog.error(this, "registerDeviceInfoForPush, exiting");
        }

    }

    /**
     * Told when a member has logged in (when the notifyOnLogin setting is on); subclasses override.
     */
    public void onLoggedIn() {
    }

    /**
     * Where problem reports go when the report option names no recipient; like the credential
     * getters, empty rather than null when the app supplies none.
     */
    public String getSupportEmail() {
        return "";
    }
}
