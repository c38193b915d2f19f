/*
 * Stand-in for the New Relic Android agent's com.newrelic.agent.android.NewRelic (the agent is not
 * served, nor is its collector). It keeps what the app hands it in memory only: started state,
 * enabled features, attributes, custom events and handled exceptions (the newest 1000 of each).
 * Nothing is sent anywhere.
 */
package com.newrelic.agent.android;

import android.content.Context;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class NewRelic {
    private static final int MAX_RECORDS = 1000;

    private static volatile boolean sStarted = false;
    private static final Set<FeatureFlag> sFeatures = Collections.synchronizedSet(EnumSet.noneOf(FeatureFlag.class));
    private static final Map<String, Object> sAttributes = Collections.synchronizedMap(new HashMap<>());
    private static final LinkedList<Map<String, Object>> sEvents = new LinkedList<>();
    private static final LinkedList<Exception> sExceptions = new LinkedList<>();

    private final String mApplicationToken;
    private boolean mCrashReportingEnabled = false;

    private NewRelic(String applicationToken) {
        mApplicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public NewRelic withCrashReportingEnabled(boolean enabled) {
        mCrashReportingEnabled = enabled;
        return this;
    }

    /** Starts the agent in this process; with no collector, nothing is ever harvested. */
    public void start(Context context) {
        // Context is unused here; the real agent reads app and device details through it.
        if (mApplicationToken == null || mApplicationToken.isEmpty()) {
            return;
        }
        if (mCrashReportingEnabled) {
            sFeatures.add(FeatureFlag.CrashReporting);
        }
        sStarted = true;
    }

    public static boolean isStarted() {
        return sStarted;
    }

    public static void enableFeature(FeatureFlag featureFlag) {
        sFeatures.add(featureFlag);
    }

    public static boolean setAttribute(String name, String value) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        sAttributes.put(name, value);
        return true;
    }

    /** Keeps the event in memory while the agent is started; false when it is not. */
    public static boolean recordCustomEvent(String eventType, String eventName, Map<String, Object> eventAttributes) {
        if (!sStarted || eventType == null || eventType.isEmpty()) {
            return false;
        }
        Map<String, Object> event = new HashMap<>();
        if (eventAttributes != null) {
            event.putAll(eventAttributes);
        }
        event.put("eventType", eventType);
        if (eventName != null) {
            event.put("name", eventName);
        }
        synchronized (sEvents) {
            sEvents.addLast(event);
            if (sEvents.size() > MAX_RECORDS) {
                sEvents.removeFirst();
            }
        }
        return true;
    }

    /** Keeps the exception in memory while the agent is started; false when it is not. */
    public static boolean recordHandledException(Exception exception) {
        if (!sStarted || exception == null) {
            return false;
        }
        synchronized (sExceptions) {
            sExceptions.addLast(exception);
            if (sExceptions.size() > MAX_RECORDS) {
                sExceptions.removeFirst();
            }
        }
        return true;
    }
}
