/*
 * Stand-in for the New Relic Android agent's
 * com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation (the agent is not
 * served): the real OkHttp calls, without the agent's network tracing.
 */
package com.newrelic.agent.android.instrumentation.okhttp3;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkHttp3Instrumentation {
    private OkHttp3Instrumentation() {
    }

    public static Request build(Request.Builder builder) {
        return builder.build();
    }

    public static Call newCall(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
