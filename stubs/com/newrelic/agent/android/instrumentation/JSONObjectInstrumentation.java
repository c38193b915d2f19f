/*
 * Stand-in for the New Relic Android agent's
 * com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation (the agent is not served):
 * the real call, without the agent's timing.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() {
    }

    public static String toString(JSONObject json) {
        return json.toString();
    }
}
