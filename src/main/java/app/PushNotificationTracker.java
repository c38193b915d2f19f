/*
 * Handles SDK callbacks for push notifications and analytics. It forwards events to New Relic and
 * AppsFlyer only while `isEnabled` holds, which requires `SdkCore.context` and the
 * `tracking_enabled` resource. Push handling copies text and payload into `MainApplication`
 * statics and intent extras. It also fetches the Firebase token asynchronously and posts it either
 * to `/push/opened` or `/push/register`, each on a background thread through `SdkCore.appConfig`.
 * `SdkCore.session` supplies the member ID attached to New Relic and AppsFlyer events.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.newrelic.agent.android.NewRelic;
import com.gardafen.members.sdk.AppCallbacks;
import com.gardafen.members.sdk.SdkCore;

import threading.BackgroundExecutor;
import app.network.ApiClient;
import res.R;
import app.ui.AppUtils;
import app.ui.EventCategory;
import app.ui.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationTracker extends AppCallbacks {

    public static Class findAppMainActivity(Context context, String baseAppPackage) {
        // A non-empty base package gets a trailing dot; an empty base package is used as is.
        String basePackageName = baseAppPackage.isEmpty() ? baseAppPackage : baseAppPackage + ".";
        Class retVal = null;
        try {
            // Only an exact substring of base package plus simple name is removed. For example,
            // with an empty base and context class `com.x.app.Foo`, `Foo` is removed, leaving
            // `com.x.app.`. The lookup is then `com.x.app.AppMainActivity`.
            String classPackage = context.getClass().getName().replace(basePackageName + context.getClass().getSimpleName(), "");
            retVal = Class.forName(classPackage + "AppMainActivity");
        } catch (ClassNotFoundException ignored) {

        }
        // Null when no such class exists.
        return retVal;
    }

    private void markPushOpened(int notificationId, Task<String> task) {
        // A failed token fetch ends here without any report or tracking event.
        if (!task.isSuccessful()) {
            return;
        }
        final String token = task.getResult();
        // reports the opened notification to the backend on a background thread
        Thread thread = BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the worker thread, so a client that is not yet built skips the
                // network call silently.
                if (SdkCore.appConfig == null) {
                    return;
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("push_notification_id", notificationId);
                params.put("push_notification_token", token);

                // `first` tells whether the call succeeded and `second` carries either the parsed
                // body or the error. For example, id 42 with `push_notification_updated` true
                // tracks "42: true".
                Pair<Boolean, Object> response = SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, "/push/opened", params, false);

                if (response.first) {
                    DebugLog.info(this, "markPushNotificationOpened, response: " + response.second);
                    // A successful response whose body is not a JSON object is only logged and
                    // produces no tracking event.
                    if (response.second instanceof JSONObject) {
                        JSONObject obj = (JSONObject) response.second;
                        try {
                            boolean updated = obj.getBoolean("push_notification_updated");
                            trackEvent("Push Notification Opened", "Status",
                                       notificationId + ": " + updated);
                        } catch (JSONException e) {
                            DebugLog.error(this, "markPushNotificationOpened, error retrieving push updated status: " + e.getMessage());
                            trackEvent("Push Notification Opened", "Status", notificationId + ": error");
                        }
                    }
                } else {
                    DebugLog.error(this, "markPushNotificationOpened, error: " + response.second);
                    trackEvent("Push Notification Opened", "Status", notificationId + ": error");
                }
            }
        }, "markPushNotificationOpened");
        thread.start();
    }

    @Override
    public void applyExtras(Intent intent, Map<String, String> extras) {
        // `Map.get` returns null for a missing key, so an absent `text` or `payload_add` yields
        // null in both the static field and the extra.
        MainApplication.pushText = extras.get("text");
        MainApplication.pushPayload = extras.get("payload_add");
        intent.putExtra("intent_push_text", MainApplication.pushText);
        intent.putExtra("intent_push_payload", MainApplication.pushPayload);
    }

    @Override
    public void onLocalPush(EventCategory category, String info) {
        if (!isEnabled()) {
            return;
        }

        // The member ID is attached before each New Relic record so the event carries the current
        // session's member.
        setNewRelicMemberId();
        NewRelic.recordCustomEvent(category.name(), info, null);
    }

    @Override
    public void onLocalPushWithData(EventCategory category, String info, Map<String, String> data) {
        if (!isEnabled()) {
            return;
        }

        setNewRelicMemberId();
        // The map is copied because `recordCustomEvent` takes values typed as `Object`, and a
        // `Map<String, String>` cannot be passed directly.
        NewRelic.recordCustomEvent(category.name(), info, new HashMap<>(data));
    }

    @Override
    public void onException(Exception exception) {
        if (!isEnabled()) {
            return;
        }

        setNewRelicMemberId();
        NewRelic.recordHandledException(exception);
    }

    @Override
    public void onProgress(int notificationId) {
        DebugLog.info(this, "markPushNotificationOpened, notification id: " + notificationId);

        // When background work is disabled, no token is requested and nothing is reported.
        if (AppUtils.isBackgroundWorkDisabled()) {
            DebugLog.error(this, "markPushNotificationOpened, exiting");
            return;
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> PushNotificationTracker.this.markPushOpened(notificationId, task));
    }

    @Override
    public void trackAppsFlyerEvent(String eventName, String eventCategory, String eventValue) {
        // The base implementation always runs; only the AppsFlyer forwarding below depends on
        // `isEnabled` and an available context.
        super.trackAppsFlyerEvent(eventName, eventCategory, eventValue);

        if (!isEnabled()) {
            return;
        }

        Context context = SdkCore.getContext();
        if (context != null) {
            Map<String, Object> eventValueMap = new HashMap<>();
            // The category and value strings are sent to AppsFlyer as `category` and `label`
            // entries of the event map.
            eventValueMap.put("category", eventCategory);
            eventValueMap.put("label", eventValue);
            getConfiguredAppsFlyer().logEvent(context, eventName, eventValueMap);
        }
    }

    @Override
    public void trackAppsFlyerEventWithValues(String eventName, Map<String,Object> eventValue) {
        super.trackAppsFlyerEventWithValues(eventName, eventValue);

        if (!isEnabled()) {
            return;
        }

        Context context = SdkCore.getContext();
        if (context != null) {
            getConfiguredAppsFlyer().logEvent(context, eventName, eventValue);
        }
    }

    private void registerPushToken(Task<String> task) {
        // Unlike `markPushOpened`, this path also guards `getResult`, so any exception while
        // reading the token ends registration quietly.
        if (!task.isSuccessful()) {
            return;
        }

        final String token;
        try {
            token = task.getResult();
        } catch (Exception exc) {
            return;
        }
        DebugLog.info(this, "registerDeviceInfoForPush, token: " + token);

        // Check if a user is logged in
        if (SdkCore.session == null) {
            DebugLog.info(this, "registerDeviceInfoForPush, exiting: no logged in user");
            return;
        }

        // registers the token with the backend on a background thread
        Thread thread = BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            @Override
            public void run() {
                if (SdkCore.appConfig == null) {
                    return;
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("FirebaseToken", token);

                Pair<Boolean, Object> response = SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, "/push/register", params, false);

                if (response.first) {
                    DebugLog.info(this, "registerDeviceInfoForPush: device successfully registered");
                } else {
                    DebugLog.error(this, "registerDeviceInfoForPush: failed to register device");
                }
            }
        }, "registerDeviceInfoForPush");

        thread.start();
    }

    /**
     * The customer user ID is reset on every call, so events logged after logout are not tied to
     * the previous member.
     */
    protected AppsFlyerLib getConfiguredAppsFlyer() {
        AppsFlyerLib appFlyer = AppsFlyerLib.getInstance();
        if (SdkCore.session != null) {
            appFlyer.setCustomerUserId(SdkCore.session.getMemberID());
        } else {
            appFlyer.setCustomerUserId(null);
        }

        return appFlyer;
    }

    private void setNewRelicMemberId() {
        if (SdkCore.session == null) {
            return;
        }
        NewRelic.setAttribute("member_id", SdkCore.session.getMemberID());
    }

    @Override
    public boolean isEnabled() {
        // Until `SdkCore.context` is set, every gated callback in this class is dropped.
        if (SdkCore.context == null) {
            return false;
        }

        return SdkCore.context.getResources().getBoolean(R.bool.tracking_enabled);
    }

    @Override
    public void registerDevice() {
        // The token arrives asynchronously, and registration continues in `registerPushToken` once
        // the task completes.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> PushNotificationTracker.this.registerPushToken(task));
    }

    @Override
    public void onLoggedIn() {
        // Each login triggers a fresh token fetch and registration with the backend.
        registerDevice();
    }
}
