/*
 * Keeps one process-wide registration object that, on first request, fills the shared SdkCore
 * state: event sink, application context, fonts, tablet flag and data manager. After that it can
 * schedule a one-shot alarm that broadcasts to JWTRefreshReceiver. Static accessors expose server,
 * token and callback settings held in a private nested holder, and they read as null or false
 * until they are set. isSessionReady reads only SdkCore's session and config fields.
 */
package com.gardafen.members.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;

import app.db.BoolIds;
import app.db.ScreenRegistry;
import app.ui.DebugLog;

import java.util.HashMap;

public final class RegistrationManager {

    private Context context;
    private static RegistrationManager instance;

    private RegistrationStatus registrationStatus = RegistrationStatus.TDRegistrationStatusUnknown;

    /**
     * Synchronized so that concurrent first calls create a single instance and run initSdk once.
     * Later calls return that instance and ignore their argument. The application context is
     * stored rather than the passed one, so the singleton does not keep an Activity alive.
     */
    public static synchronized RegistrationManager getInstance(Context packageContext) {
        if (instance == null) {
            instance = new RegistrationManager(packageContext.getApplicationContext());
            initSdk(packageContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * The sink is created only when none exists, so one installed earlier is kept. The context is
     * assigned before loadFonts because loadFonts reads SdkCore.context to reach the assets.
     */
    private static void initSdk(final Context packageContext) {
        final Context context = packageContext.getApplicationContext();
        if (context == null)
            return;

        if (SdkCore.eventSink == null)
            SdkCore.eventSink = new ScreenRegistry();

        SdkCore.context = context;
        SdkCore.loadFonts();
        SdkCore.isTablet = context.getResources().getBoolean(BoolIds.isTablet);
        SdkCore.userData = DataManager.getInstance();
    }

    private RegistrationManager(Context packageContext) {
        context = packageContext;
    }

    public interface HashMapCallback {
        void onResult(HashMap map);
    }

    public interface StringMapCallback {
        void onResult(HashMap<String,String> map);
    }

    public interface ViewFloatCallback {
        void onResult(View view, float[] floatvalues);
    }

    public interface StringFlagCallback {
        void onResult(String s, boolean flag);
    }

    /**
     * Every field starts as null or false, and the public getters return them as they are.
     */
    private static class Settings {
        private static String serverUrl;
        private static String clientToken;
        private static String refreshToken;
        private static StringMapCallback stringMapCallback;
        private static HashMapCallback hashMapCallback;
        private static ViewFloatCallback viewFloatCallback;
        private static StringFlagCallback stringFlagCallback;
        private static boolean enabled;
    }

    public enum RegistrationStatus {
        TDRegistrationStatusUnknown,
        TDRegistrationStatusNotRegistered,
        TDRegistrationStatusNotValid,
        TDRegistrationStatusRegistered
    }


    /**
     * Does nothing without a context. The same intent with request code 0 and FLAG_UPDATE_CURRENT
     * matches any pending intent from an earlier call, so a new call replaces the earlier alarm.
     * ELAPSED_REALTIME_WAKEUP fires 1,200,000 ms (20 minutes) after the call even if the device
     * sleeps, and set() fires only once, so each refresh needs a new call.
     */
    public void scheduleTokenRefresh() {
        if (context == null)
            return;

        DebugLog.info(this, "setting JDT refresh timer");

        Intent intent = new Intent(context, JWTRefreshReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1200000, pendingIntent);
    }

    public static String getServerUrl() {
        return Settings.serverUrl;
    }

    public static String getClientToken() {
        return Settings.clientToken;
    }

    public static String getRefreshToken() { return Settings.refreshToken; }

    public static StringFlagCallback getStringFlagCallback() {
        return Settings.stringFlagCallback;
    }
    public static HashMapCallback getHashMapCallback() {
        return Settings.hashMapCallback;
    }
    public static ViewFloatCallback getViewFloatCallback() {
        return Settings.viewFloatCallback;
    }
    public static StringMapCallback getStringMapCallback() {
        return Settings.stringMapCallback;
    }

    public static boolean isEnabled() {
        return Settings.enabled;
    }

    /**
     * Needs config and session both present plus at least one auth form. For example, a config
     * whose jwtAuth and httpAuth are both null gives false even with a session.
     */
    public static boolean isSessionReady() {
        return (SdkCore.appConfig != null && SdkCore.session != null && (SdkCore.appConfig.jwtAuth != null || SdkCore.appConfig.httpAuth != null));
    }
}
