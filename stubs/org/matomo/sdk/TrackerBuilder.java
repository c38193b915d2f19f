/*
 * Stand-in for the Matomo (Piwik) Android SDK's org.matomo.sdk.TrackerBuilder (the tracker SDK is
 * not served): the tracking endpoint, site id and name of a tracker. A malformed endpoint URL is
 * refused as the SDK refuses it.
 */
package org.matomo.sdk;

import java.net.MalformedURLException;
import java.net.URL;

public final class TrackerBuilder {
    private final String mApiUrl;
    private final int mSiteId;
    private final String mTrackerName;

    public TrackerBuilder(String apiUrl, int siteId, String trackerName) {
        try {
            new URL(apiUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        mApiUrl = apiUrl;
        mSiteId = siteId;
        mTrackerName = trackerName;
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder(apiUrl, siteId, "Default Tracker");
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    public int getSiteId() {
        return mSiteId;
    }

    public String getTrackerName() {
        return mTrackerName;
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(matomo, this);
    }
}
