/*
 * Stand-in for the Matomo (Piwik) Android SDK's org.matomo.sdk.TrackMe (the tracker SDK is not
 * served): the query parameters of one tracking request.
 */
package org.matomo.sdk;

import java.util.HashMap;
import java.util.Map;

public final class TrackMe {
    private final Map<String, String> mQueryParams = new HashMap<>();

    public TrackMe() {
    }

    public TrackMe(TrackMe other) {
        mQueryParams.putAll(other.mQueryParams);
    }

    public synchronized TrackMe set(String key, String value) {
        if (value == null) {
            mQueryParams.remove(key);
        } else {
            mQueryParams.put(key, value);
        }
        return this;
    }

    public synchronized String get(String key) {
        return mQueryParams.get(key);
    }

    public synchronized Map<String, String> toMap() {
        return new HashMap<>(mQueryParams);
    }
}
