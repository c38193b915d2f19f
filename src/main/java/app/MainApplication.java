/*
 * Boots the app process. It configures shared SDK state, installs the push and analytics callback
 * object, builds the API client from the server URL resource, and starts AppsFlyer. `onCreate`
 * runs the startup steps in a fixed order: setup, notification channels, `createSdk`,
 * `initialize`, an optional analytics start, registration, a settings fetch and a background
 * logout check. Subclasses plug in through `createSdk`, `onAfterInit` and `onPostCreate`. Most of
 * the state lives in static `SdkCore` fields that other classes read later.
 */
package app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.gardafen.members.sdk.AppCallbacks;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.RegistrationManager;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;

import app.network.ApiClient;
import app.palette.ThemeManager;
import app.palette.source.PaletteDataSource;
import res.R;
import setup.AppSetup;
import app.ui.AppUtils;

import java.util.Map;

public abstract class MainApplication extends Application {
    /**
     * Process-wide copies of the last push text and payload, written by
     * `PushNotificationTracker.applyExtras`.
     */
    public static String pushText;
    public static String pushPayload;

    public static void initialize(Context context) {
        // The preferences and a single editor are kept in `SdkCore` so that later code shares them
        // instead of fetching its own.
        SdkCore.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SdkCore.prefsEditor = SdkCore.prefs.edit();

        // When called from `onCreate` the listener already exists because `createSdk` ran first,
        // so a new tracker is made only when `initialize` is reached without one.
        if (SdkCore.listener == null) {
            SdkCore.listener = new PushNotificationTracker();
        }

        SdkCore.listener.onContextReady(context);

        Resources res = context.getResources();
        // The `server_url` string resource is stored in `SdkCore.currentScreen` and is also the
        // base address handed to the API client.
        SdkCore.currentScreen = res.getString(R.string.server_url);
        SdkCore.appConfig = ApiClient.getInstance(context, SdkCore.currentScreen);
        // Palettes from the settings and screens are collected here; a second initialize is ignored.
        ThemeManager.initialize(new PaletteDataSource());

        AppCallbacks pushNotTracker = SdkCore.listener;

        // The preference flag is written whether or not the tracker actually logs the event, so
        // this path runs at most once until app data is cleared.
        if (pushNotTracker != null && !SdkCore.prefs.getBoolean("app_first_open_tracked", false)) {
            pushNotTracker.trackAppsFlyerEvent("App opened first time", "", "AppFlyer");
            SdkCore.prefs.edit().putBoolean("app_first_open_tracked", true).apply();
        }
    }

    protected void initAppsFlyer() {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {

            }

            @Override
            public void onConversionDataFail(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };
        // AppsFlyer is initialised with the conversion listener first and then started with the
        // same key.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().start(this, "YOUR_APPSFLYER_DEV_KEY");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The `alternate_setup` boolean resource picks which `AppSetup` path runs before anything
        // else.
        if (getResources().getBoolean(R.bool.alternate_setup)) {
            AppSetup.initAlternate(this);
        } else {
            AppSetup.initDefault(this);
        }

        // Notification channels exist only from API 26 on, so older versions skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.createNotificationChannels(MainApplication.this);
        }

        // `createSdk` runs before `initialize`, so a subclass override decides which callbacks
        // object `initialize` keeps and calls `onContextReady` on.
        createSdk();

        initialize(getApplicationContext());
        // `onAfterInit` and AppsFlyer start only when the listener reports itself enabled.
        if (isLoggedIn()) {
            onAfterInit();
            initAppsFlyer();
        }

        RegistrationManager.getInstance(MainApplication.this);

        SdkCore.eventSink.getSettings();

        // When the main activity is not in the foreground at process start, the user's background
        // tasks are logged out.
        if (!MainActivity.isInForeground()) {
            User.logOutBackgroundTasks();
        }

        onPostCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls `onTerminate` only in emulated processes, so this disposal does not run on
        // real devices.
        ActiveAndroid.dispose();
    }

    protected static boolean isLoggedIn() {
        // True only when a listener exists and its `isEnabled` returns true; for
        // `PushNotificationTracker` that depends on `SdkCore.context` being set and on the
        // `tracking_enabled` resource.
        return SdkCore.listener != null && SdkCore.listener.isEnabled();
    }

    protected void createSdk() {
        // Overwrites any listener unconditionally; subclasses override this method to supply their
        // own `AppCallbacks`.
        SdkCore.listener = new PushNotificationTracker();
    }

    protected void onAfterInit() {

    }

    protected void onPostCreate() {

    }
}
