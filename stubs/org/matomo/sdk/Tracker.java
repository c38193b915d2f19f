/*
 * Stand-in for the Matomo (Piwik) Android SDK's org.matomo.sdk.Tracker (the tracker SDK is not
 * served, nor is a Matomo server). Tracked requests are kept in memory, the newest 1000, as the
 * SDK keeps them while it cannot reach its server; dispatch sends nothing.
 */
package org.matomo.sdk;

import java.util.LinkedList;
import java.util.UUID;

public class Tracker {
    private static final int MAX_QUEUED = 1000;

    private final String mApiUrl;
    private final int mSiteId;
    private final String mName;
    /** A random id for this install's visits, made as the SDK makes it: 16 hex characters. */
    private final String mVisitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private final LinkedList<TrackMe> mQueue = new LinkedList<>();

    Tracker(Matomo matomo, TrackerBuilder config) {
        mApiUrl = config.getApiUrl();
        mSiteId = config.getSiteId();
        mName = config.getTrackerName();
    }

    public String getAPIUrl() {
        return mApiUrl;
    }

    public int getSiteId() {
        return mSiteId;
    }

    public String getName() {
        return mName;
    }

    public String getVisitorId() {
        return mVisitorId;
    }

    /** Queues the request with this tracker's site and visitor ids. */
    public Tracker track(TrackMe trackMe) {
        TrackMe request = new TrackMe(trackMe)
                .set("idsite", String.valueOf(mSiteId))
                .set("_id", mVisitorId)
                .set("rec", "1");
        synchronized (mQueue) {
            mQueue.addLast(request);
            if (mQueue.size() > MAX_QUEUED) {
                mQueue.removeFirst();
            }
        }
        return this;
    }

    /** No Matomo server can be reached: the queued requests stay queued. */
    public void dispatch() {
    }
}
