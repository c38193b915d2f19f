/*
 * Holds the SDK's shared static state: context, preferences, fonts, session, config, theme colours
 * and Matomo (Piwik) tracking. The tracker is built lazily from ApiClient.baseUrl and rebuilt on a
 * later call if building fails. trackEvent and trackView send requests carrying fixed dimensions,
 * global dimensions from setDimension and the session's tracking data. trackAction and trackScreen
 * read a "piwikEvent" object from action or screen JSON and send it with dimensions gathered in
 * eventValues, which carry over to later events until an event asks to clear them. The preference
 * helpers do nothing, or return the given default, until prefs and prefsEditor are assigned.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;

import app.chat.BaseScreen;
import app.db.Dimens;
import db.IntegerIds;
import app.db.ScreenRegistry;
import app.network.ApiClient;
import app.network.ServerResponse;
import app.ui.CalendarEventStatus;
import app.ui.BackgroundDownloader;
import app.ui.DialogAction;
import app.ui.AppUtils;
import app.ui.FormField;
import app.ui.LocationPermissionFlow;
import app.ui.DebugLog;
import app.ui.PiwikEvent;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SdkCore {

    public static boolean trackingEnabled = true;

    public static boolean isTablet;
    public static boolean initialized;
    public static boolean debugMode;
    public static boolean rooted;

    private static SdkCore selfRef;

    public static Context context;

    public static AppCallbacks listener;

    public static DataManager userData;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    public static Typeface fontLight;
    public static Typeface fontLightItalic;
    public static Typeface fontRegular;
    public static Typeface fontItalic;
    public static Typeface fontMedium;
    public static Typeface fontMediumItalic;
    public static Typeface fontBold;
    public static Typeface fontBoldItalic;

    public static User session;
    public static ApiClient appConfig;
    public static BackgroundDownloader sessionStore;

    public static float mDensity = -1.0f;
    public static View rootView;

    public static int lastScreenId = -1;

    public static HashMap<String, String> customDimensions = new HashMap<>();

    /** The loaded translations, keyed by the English text (TranslationLoader fills it). */
    public static HashMap<String, String> translations = new HashMap<>();

    /**
     * Global dimensions from setDimension, added to every trackEvent and trackView request.
     * Putting the same id again overwrites the old value.
     */
    private static final Map<Integer, String> dimensions = new HashMap<>();
    /**
     * Dimension values gathered by trackPiwikEvent. They outlive a single event and go out with
     * every later piwik event until one sets clearDimensions.
     */
    private static final Map<Integer, String> eventValues = new HashMap<>();

    public static long lastTrackTime = -1;

    /**
     * 0 means not loaded yet, so getCachedPixelSize keeps retrying while it stays 0.
     */
    private static int cachedPixelSize = 0;
    public static Tracker tracker;
    public static boolean piwikReady;

    public static String currentScreen;

    public static ScreenRegistry eventSink;

    static ServerResponse dataSource;

    public static Integer primaryColor = null;
    public static Integer secondaryColor = null;
    public static Integer tertiaryColor = null;
    public static Integer errorColor = null;
    public static Integer errorTextColor = null;
    static Integer dimenOverride;

    public static float defaultFontSize;
    public static float fontSize;
    static int counter;

    /**
     * Reads the resource only while MainActivity.instance exists and otherwise leaves the cache
     * unchanged, yet it returns true in both cases.
     */
    public static boolean loadPixelSize() {
        if ((MainActivity.instance != null))
            cachedPixelSize = MainActivity
                    .instance.getResources().getDimensionPixelSize(Dimens.pixelSize);
        return true;
    }

    public int pendingId;

    /**
     * Each construction overwrites selfRef, so getInstance returns the most recently built
     * instance.
     */
    public SdkCore() {
        selfRef = this;
    }

    public static SdkCore getInstance() {
        if (selfRef == null)
            selfRef = new SdkCore();
        return selfRef;
    }

    /**
     * If no activity is available, or the dimension resolves to 0, every call reads again.
     */
    public static int getCachedPixelSize() {
        if (cachedPixelSize == 0)
            loadPixelSize();
        return cachedPixelSize;
    }

    /**
     * Walks action.data, then "actionTracking", then the entry named by the trigger's value, and
     * stops silently if either object is absent. A missing trigger entry passes null on, which
     * trackPiwikEvent ignores. Field-based dimension values come from the screen's fieldViews.
     */
    public static void trackAction(Action action, CalendarEventStatus triggerType, final BaseScreen screen) {
        JSONObject actionDetails = action.data;
        if (actionDetails == null)
            return;

        JSONObject actionTracking = actionDetails.optJSONObject("actionTracking");
        if (actionTracking == null)
            return;

        JSONObject trackData = actionTracking.optJSONObject(triggerType.getValue());
        trackPiwikEvent(trackData, "actionTrigger", triggerType.toString(), screen.fieldViews);
    }

    /**
     * Sends queued hits now. It is a no-op when no tracker can be built.
     */
    public static void flushTracker() {
        Tracker tracker = SdkCore.getTracker();
        if (tracker != null)
            tracker.dispatch();
    }

    /**
     * Joins the sorted features with ", ". Geofencing needs both preferences true. The font entry
     * is the scale ratio to two decimals: fontSize 18 over default 16 gives 1.125, formatted as
     * "font_size_1.13". With geofencing also set, the result is "font_size_1.13, geofencing".
     */
    public static String buildFeatureList() {
        ArrayList<String> features = new ArrayList<String>();

        boolean locationAllowed = SdkCore.getBooleanPref("pref_location_allowed", false);
        boolean runningMonitoringLocation = SdkCore.getBooleanPref("pref_monitoring_location_enabled", false);
        if (locationAllowed && runningMonitoringLocation) {
            features.add("geofencing");
        }

        if (SdkCore.session != null && SdkCore.session.hasBiometricsEnabled()) {
            features.add("fingerprint");
        }

        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(SdkCore.context)) {
            features.add("location");
        }

        if (SdkCore.rooted) {
            features.add("root");
        }

        if (SdkCore.isVoiceAssistantActive()) {
            features.add("voice_assistant");
        }

        features.add(String.format("font_size_%s", String.format("%.2f", SdkCore.fontSize / SdkCore.defaultFontSize)));

        Collections.sort(features);
        return features.toString().replace("[", "").replace("]", "");
    }

    /**
     * Returns null when the tracker cannot be built.
     */
    public static String getTrackerId() {
        Tracker tracker = getTracker();
        return tracker != null ? tracker.getVisitorId() : null;
    }

    /**
     * Synchronized so only one tracker is built. A slash is added when missing, so a base ending
     * in "api" becomes "api/piwik/piwik.php". Any exception, such as a null base URL or a missing
     * site id resource, is logged and null is returned. The field stays null, so the next call
     * tries again.
     */
    private static synchronized Tracker getTracker() {
        if (tracker != null)
            return tracker;

        try {
            String url = ApiClient.baseUrl;

            if (!url.endsWith("/")) {
                url += "/";
            }

            url += "piwik/piwik.php";

            int trackerId = context.getResources().getInteger(IntegerIds.piwikSiteId);

            DebugLog.info(SdkCore.class, "setting piwik , url:" + url + " ,siteId: " + trackerId);

            tracker = new TrackerBuilder(url, trackerId, "Android Tracker").build(Matomo.getInstance(context));
        }
        catch (Exception e) {
            DebugLog.error(SdkCore.class, "Piwik url is malformed: " + e);
            return null;
        }

        return tracker;
    }

    /**
     * Returns false while no context is set.
     */
    public static boolean isVoiceAssistantActive() {
        return context != null ? accessibility.AccessibilityUtils.isVoiceAssistantEnabled(context) : false;
    }

    /**
     * Each typeface is loaded only while its field is null, so repeated calls reload nothing.
     * SdkCore.context must be set first, since every load reads its assets.
     */
    public static void loadFonts() {
        if(fontLight == null)
            fontLight = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
        if(fontLightItalic == null)
            fontLightItalic = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
        if(fontRegular == null)
            fontRegular = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
        if(fontItalic == null)
            fontItalic = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
        if(fontMedium == null)
            fontMedium = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
        if(fontMediumItalic == null)
            fontMediumItalic = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
        if(fontBold == null)
            fontBold = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
        if(fontBoldItalic == null)
            fontBoldItalic = Typeface.createFromAsset(context.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
    }

    /**
     * Like the put helpers below, this silently does nothing until prefsEditor is assigned.
     * commit() writes to disk synchronously before returning.
     */
    public static void removePref(String id) {
        if(prefsEditor == null)
            return;

        prefsEditor.remove(id).commit();
    }

    /**
     * The screen's "screenTracking" value must be a JSONObject; anything else, or no value, ends
     * the call. The entry is chosen by action.getValue(), and field values come from the
     * controller's fieldViews.
     */
    public static void trackScreen(Screen screen, DialogAction action, final BaseScreen screenController) {
        Object screenTracking = AppUtils.getScreenValue(screen, "screenTracking");
        if(!(screenTracking instanceof JSONObject))
            return;

        JSONObject event = ((JSONObject) screenTracking).optJSONObject(action.getValue());
        trackPiwikEvent(event, "screenTrigger", action.toString(), screenController.fieldViews);
    }

    public static void putFloatPref(String id, float value) {
        if(prefsEditor == null)
            return;

        prefsEditor.putFloat(id, value).commit();
    }

    public static void putLongPref(String id, long value) {
        if(prefsEditor == null)
            return;

        prefsEditor.putLong(id, value).commit();
    }

    public static void putStringPref(String id, String value) {
        if(prefsEditor == null)
            return;

        prefsEditor.putString(id, value).commit();
    }

    public static void putBooleanPref(String id, boolean value) {
        if(prefsEditor == null)
            return;

        prefsEditor.putBoolean(id, value).commit();
    }

    /**
     * Adds each key of the session's JSON tracking data as a dimension when AppUtils maps the key
     * to an id other than -1 and its value is non-null. Tracking data that fails to parse adds
     * nothing, and the request goes on without it.
     */
    private static void addTrackingData(TrackHelper visitor) {
        if (session == null || session.trackingData == null)
            return;

        try {
            JSONObject data = new JSONObject(session.trackingData);

            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                int dimensionId = AppUtils.getDimensionId(key);
                Object value = data.opt(key);

                if (dimensionId != -1 && value != null)
                    visitor.dimension(dimensionId, value.toString());
            }
        }

        catch (Exception e) {
            // malformed tracking data is ignored
        }
    }

    /**
     * Dimensions 2, 3 and 4 are set first, then the global dimensions, then the session's data.
     * The feature list is rebuilt for every request, so preference or accessibility changes show
     * up at once.
     */
    private static TrackHelper buildTrackingRequest() {
        TrackHelper visitor
        = TrackHelper.track()
                    .dimension(2, "android")
                    .dimension(3, buildFeatureList())
                    .dimension(4, SdkCore.context.getPackageName());

        for (int dim : dimensions.keySet())
            visitor.dimension(dim, dimensions.get(dim));

        addTrackingData(visitor);

        return visitor;
    }

    static void trackEvent(String label, String action, String value) {
        // The sink is notified before the tracker check, so it sees the call even when no hit is
        // sent. eventSink must already be set, which initSdk does.
        eventSink.onTrack();

        Tracker tracker = SdkCore.getTracker();
        if (tracker != null)
            buildTrackingRequest().event(action, label).name(value).with(tracker);
    }

    /**
     * Sends nothing for null input or input without "piwikEvent". This request starts from a bare
     * TrackHelper, so the fixed, global and session dimensions of buildTrackingRequest are not
     * included.
     */
    private static void trackPiwikEvent(JSONObject trackingObject, String triggerName, String triggerType, final HashMap<String, View> views) {
        if (trackingObject == null)
            return;

        trackingObject = trackingObject.optJSONObject("piwikEvent");
        if (trackingObject == null)
            return;

        PiwikEvent piwikEvent = PiwikEvent.PiwikEventDeserializer.fromJson(trackingObject);

        DebugLog.info(SdkCore.class, triggerName + ": " + triggerType + ", event: " + piwikEvent);

        TrackHelper visitor = TrackHelper.track();

        Tracker tracker = SdkCore.getTracker();
        // This returns before eventValues is touched, so a failed tracker build leaves the stored
        // dimensions as they were.
        if (tracker == null)
            return;

        // A non-empty literal value wins. Otherwise fieldName names a view, and only a FormField
        // with a non-null value contributes. For example, id 5 with an empty value and fieldName
        // "email" whose field holds "x" stores 5 to "x". Anything else leaves any earlier value
        // for that id in place.
        for (PiwikEvent.PiwikDimension dimension : piwikEvent.getDimensions()) {
            if (!dimension.getValue().isEmpty()) {
                SdkCore.eventValues.put(dimension.getId(), dimension.getValue());

                DebugLog.info(SdkCore.class, "piwik event. Setting event value dimension id: " + dimension.getId() + ", value: " + dimension.getValue());
            } else {
                if (!dimension.getFieldName().isEmpty()) {
                    View field = views.get(dimension.getFieldName());

                    if (field instanceof FormField) {
                        Object fieldValue = ((FormField)field).getFieldValue();

                        if (fieldValue != null) {
                            SdkCore.eventValues.put(dimension.getId(), fieldValue.toString());

                            DebugLog.info(SdkCore.class, "piwik event. Setting event fieldValue dimension id: " + dimension.getId() + ", value: " + fieldValue.toString());
                        }
                    }
                }
            }
        }

        // Sends every stored value, including ones collected by earlier events.
        for (int dim : SdkCore.eventValues.keySet())
            visitor.dimension(dim, SdkCore.eventValues.get(dim));

        visitor.event(piwikEvent.getCategory(), piwikEvent.getAction()).name(piwikEvent.getEvent()).with(tracker);

        // Clearing happens after sending, so the current event still carries the values.
        if (piwikEvent.getClearDimensions()) {
            SdkCore.eventValues.clear();
        }
    }

    static void trackView(String viewName) {
        // This works like trackEvent but records a screen view named viewName.
        eventSink.onTrack();

        Tracker tracker = SdkCore.getTracker();
        if (tracker != null)
            buildTrackingRequest().screen(viewName).with(tracker);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * This and the other getters return the default until prefs is assigned.
     */
    public static float getFloatPref(String key, float defaultValue) {
        return (prefs != null) ? prefs.getFloat(key, defaultValue) : defaultValue;
    }

    public static long getLongPref(String key, long defaultValue) {
        return (prefs != null) ? prefs.getLong(key, defaultValue) : defaultValue;
    }

    public static String getStringPref(String key, String defaultValue) {
        return (prefs != null) ? prefs.getString(key, defaultValue) : defaultValue;
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        return (prefs != null) ? prefs.getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * This overwrites any earlier value for the id and applies to every later trackEvent and
     * trackView.
     */
    public static void setDimension(int dimensionId, String value) {
        dimensions.put(dimensionId, value);
    }

    /**
     * True when one of the enabled accessibility services is Switch Access (its service id names
     * it); false without a context.
     */
    public static boolean isSwitchAccessEnabled() {
        if (context == null) return false;
        android.view.accessibility.AccessibilityManager manager =
                (android.view.accessibility.AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled()) return false;
        for (android.accessibilityservice.AccessibilityServiceInfo info : manager.getEnabledAccessibilityServiceList(
                android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            String id = info.getId();
            // Lower-casing with Locale.ROOT keeps the match independent of the device language;
            // under a Turkish locale, for example, "I" would lower-case to a dotless i.
            if (id != null && id.toLowerCase(java.util.Locale.ROOT).contains("switchaccess")) return true;
        }
        return false;
    }
}
