/*
 * Runs the startup network calls on a dedicated background thread and reports progress through a
 * shared startup status. The constructor starts the thread and tries to build a Handler on its
 * looper. Each download method fetches that Handler, checks the context and network on the
 * caller's thread, then posts a Runnable that calls SdkCore.appConfig.makeApiCall and passes the
 * result to a listener. The settings download applies colors, translations and theme before its
 * listener runs. The settings and initial-screens downloads update the status field and push every
 * change to the registered ViewStateListener.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.db.BoolIds;
import app.network.ApiClient;
import app.network.ServerResponse;
import app.palette.ThemeManager;
import threading.BackgroundThread;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.User;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All downloads are posted to one Handler, so they run one after another in the order they were
 * posted. Listener callbacks run inside those Runnables, not on the calling thread.
 */
public final class BackgroundDownloader extends BackgroundThread
{
    private MainActivity context;
    private Handler handler;
    private ViewStateListener settingsListener;
    public static boolean running;
    /**
     * Starts at NOT_READY and changes only in setStatus and the two startup download methods;
     * notifyStatus follows every change.
     */
    private StartupStatus status = StartupStatus.APP_STARTUP_STATUS_NOT_READY;

    /**
     * The download methods set NO_CONNECTION, IN_PROGRESS, RETRIEVED_SETTINGS, READY and ERROR;
     * NOT_READY is only the initial value unless setStatus passes it in.
     */
    public enum StartupStatus
    {
        APP_STARTUP_STATUS_NOT_READY,
        APP_STARTUP_STATUS_IN_PROGRESS,
        APP_STARTUP_STATUS_RETRIEVED_SETTINGS,
        APP_STARTUP_STATUS_READY,
        APP_STARTUP_STATUS_NO_CONNECTION,
        APP_STARTUP_STATUS_ERROR
    }

    public interface ScreensListener
    {
        void onScreens(ServerResponse screens);
    }

    public interface SettingsListener
    {
        void onSettings(JSONObject json);
    }

    public BackgroundDownloader(MainActivity context)
    {
        super("background_downloader", 1);
        this.context = context;
        // The thread is started before its looper is requested. If getThreadLooper() still returns
        // null, handler stays null, and each download method retries through ensureHandler() or
        // returns early.
        start();
        ensureHandler();
    }

    /**
     * Builds the Handler lazily and caches it; once set, it is never replaced. A null result means
     * the caller posts nothing.
     */
    private Handler ensureHandler()
    {
        if (handler != null)
            return handler;

        Looper looper = getThreadLooper();
        if (looper != null)
            handler = new Handler(looper);

        return handler;
    }

    private void applyColors(JSONObject settings)
    {
        // Only the nested "colors" object is read, and each of the five keys is handled on its
        // own. An object holding only primary_color changes SdkCore.primaryColor and leaves the
        // other four colors as they were.
        JSONObject json = settings.optJSONObject("colors");
        DebugLog.info(this, "retrieved settings colors: " + json);
        if (json == null)
            return;

        // -2 marks "missing or unparseable", and the existing SdkCore value is kept.
        int color = ColorUtils.parseHexColor(json.optString("error_text_color"), - 2);
        if (color != -2)
            SdkCore.errorTextColor = color;

        int color2 = ColorUtils.parseHexColor(json.optString("error_color"), -2);
        if (color2 != -2)
            SdkCore.errorColor = color2;

        int color3 = ColorUtils.parseHexColor(json.optString("secondary_color"), -2);
        if (color3 != -2)
            SdkCore.secondaryColor = color3;

        int color4 = ColorUtils.parseHexColor(json.optString("tertiary_color"), -2);
        if (color4 != -2)
            SdkCore.tertiaryColor = color4;

        int color5 = ColorUtils.parseHexColor(json.optString("primary_color"), -2);
        if (color5 != -2)
            SdkCore.primaryColor = color5;
    }

    private void applyTheme(JSONObject settings)
    {
        // When ThemeManager is not initialised, the theme part of the settings is ignored, not
        // kept for later.
        if (ThemeManager.isInitialized())
        {
            ThemeManager.INSTANCE.loadFromSettings(settings);
        }
    }

    private void importTranslations(JSONObject settings)
    {
        JSONObject json = settings.optJSONObject("translations");
        if (json == null)
            return;

        // A malformed translations block is logged and dropped; the settings download still
        // completes and reports RETRIEVED_SETTINGS.
        try
        {
            TranslationLoader.registerTranslations(json);
        }
        catch (JSONException ex)
        {
            DebugLog.info(this, "error parsing translations: " + ex.getMessage());
        }
    }

    /**
     * Runs on whichever thread changed the status: the caller's thread for NO_CONNECTION and
     * setStatus, the background thread for every other transition.
     */
    private void notifyStatus()
    {
        if (settingsListener != null)
            settingsListener.onStatusChanged(status);
    }

    /**
     * Fetches screens for the signed-in member. Unlike the other downloads, it does no network
     * check and never changes the startup status; failures are only logged.
     */
    public void downloadLoggedInScreens(final ScreensListener listener)
    {
        Handler h = ensureHandler();
        if (h == null)
            return;

        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                // With no session, an empty member ID or a failed call, the listener is never
                // called.
                User user = SdkCore.session;
                if (user == null)
                    return;

                String memberId = user.getMemberID();
                if (memberId == null || memberId.isEmpty())
                {
                    if (SdkCore.listener != null)
                    {
                        SdkCore.listener.onLocalPush(EventCategory.NETWORK, "logged-in background download: no member_id");
                    }
                    return;
                }

                HashMap<String, Object> data = new HashMap<>();

                // The demo flag is sent only when the demo_mode_disabled resource is false and the
                // stored demo_mode_enabled preference is true. Otherwise the key is left out
                // rather than sent as false.
                if (!context.getResources().getBoolean(BoolIds.demo_mode_disabled))
                {
                    boolean demoEnabled = SdkCore.getBooleanPref(
                        "demo_mode_enabled", false);

                    if (demoEnabled)
                        data.put("demo_mode_enabled", "1");
                }
                data.put("logged_in_member_id", memberId);
                Pair<Boolean, Object> result = SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST,
                    "screens/logged_in_background_download", data, false);
                if (result.first)
                {
                    // The retrieval time is stored only on success, before the response is parsed
                    // and delivered.
                    SdkCore.putLongPref("pref_last_screens_logged_in__retrieval",
                        System.currentTimeMillis());
                    ServerResponse response = new ServerResponse(context, (JSONObject) result.second);
                    listener.onScreens(response);
                    DebugLog.info(this, " successfully received initial logged in screens");
                }
                else
                {
                    DebugLog.error(this, "Failed to get logged in screens");
                }
            }
        });
    }

    /**
     * Network availability is checked on the caller's thread before posting, so NO_CONNECTION is
     * reported at once and no request is queued.
     */
    public void downloadInitialScreens(final MainActivity activity, final ScreensListener listener)
    {
        Handler h = ensureHandler();
        if (h == null)
            return;

        if (context == null)
            return;

        if (!AppUtils.isNetworkAvailable(context))
        {
            status = StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            notifyStatus();
            return;
        }

        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<String, Object> data = new HashMap<>();
                // The activity passed in supplies the biometrics value. The field context is used
                // only for the network check and for building the ServerResponse.
                data.put("supported_biometrics", activity.biometrics.supported());
                Pair<Boolean, Object> result = SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST,
                        "screens/background_download", data, false);
                if (result.first)
                {
                    SdkCore.putLongPref("pref_last_screens_retrieval",
                        System.currentTimeMillis());
                    ServerResponse response = new ServerResponse(context, (JSONObject) result.second);
                    listener.onScreens(response);
                    // READY is set after listener.onScreens returns, so the listener still sees
                    // the earlier status while it handles the response.
                    status = StartupStatus.APP_STARTUP_STATUS_READY;
                    notifyStatus();
                    DebugLog.info(this, " successfully received initial screens");
                }
                else
                {
                    status = StartupStatus.APP_STARTUP_STATUS_ERROR;
                    notifyStatus();
                    DebugLog.error(this, " error retrieving initial screens");
                }
            }
        });
    }

    public void downloadSettings(final SettingsListener listener)
    {
        Handler h = ensureHandler();
        if (h == null)
            return;

        if (context == null)
            return;

        if (!AppUtils.isNetworkAvailable(context))
        {
            status = StartupStatus.APP_STARTUP_STATUS_NO_CONNECTION;
            notifyStatus();
            return;
        }

        h.post(new Runnable() {
            @Override
            public void run()
            {

                // IN_PROGRESS is reported from the background thread when the request is about to
                // start, not when it is queued.
                status = StartupStatus.APP_STARTUP_STATUS_IN_PROGRESS;
                notifyStatus();

                Pair<Boolean, Object> result =
                    SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, "settings", null, false);
                // Success also requires the payload to be a JSONObject; any other type ends in
                // ERROR, the same as a failed call.
                if (result.first && result.second instanceof JSONObject)
                {
                    DebugLog.info(this, "successfully retrieved settings");
                    JSONObject settings = (JSONObject)result.second;
                    // Colors, translations and theme are applied before RETRIEVED_SETTINGS is
                    // announced, so anything reacting to that status sees the new values.
                    applyColors(settings);
                    importTranslations(settings);
                    applyTheme(settings);
                    status = StartupStatus.APP_STARTUP_STATUS_RETRIEVED_SETTINGS;
                    notifyStatus();

                    if (listener != null)
                        listener.onSettings(settings);
                }
                else {
                    status = StartupStatus.APP_STARTUP_STATUS_ERROR;
                    notifyStatus();
                    DebugLog.error(this, "error retrieving settings");
                }
            }
        });
    }

    /**
     * Sets any status from outside; the listener is notified even when the value does not change.
     */
    public void setStatus(StartupStatus status)
    {
        this.status = status;
        notifyStatus();
    }

    /**
     * Replaces any earlier listener; passing null stops status notifications.
     */
    public void setStatusListener(ViewStateListener listener)
    {
        settingsListener = listener;
    }
}
