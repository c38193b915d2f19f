/*
 * Stand-in for the Matomo (Piwik) Android SDK's org.matomo.sdk.Matomo (the tracker SDK is not
 * served): the per-process SDK instance that trackers are built against.
 */
package org.matomo.sdk;

import android.content.Context;

public final class Matomo {
    private static Matomo sInstance;

    private final Context mContext;

    private Matomo(Context context) {
        mContext = context;
    }

    public static synchronized Matomo getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new Matomo(app != null ? app : context);
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }
}
