/*
 * Starts New Relic with crash reporting, using a token from string resources. An empty token skips
 * setup, and NewRelic.isStarted prevents a second start.
 */
package app.ui;

import android.content.Context;

import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;

import config.ApiKeys;

public class NewRelicInitializer {
    public static void initNewRelic(Context context) {
        String token = context.getString(ApiKeys.NEW_RELIC_TOKEN);

        if (!token.isEmpty() && !NewRelic.isStarted()) {
            DebugLog.info(NewRelic.class, "initializing new relic");
            NewRelic.enableFeature(FeatureFlag.CrashReporting);
            NewRelic.withApplicationToken(token).withCrashReportingEnabled(true).start(context);
        }
    }
}
