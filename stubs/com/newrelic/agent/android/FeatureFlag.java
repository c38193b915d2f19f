/*
 * Stand-in for the New Relic Android agent's com.newrelic.agent.android.FeatureFlag (the agent is
 * not served): the agent features the app switches on.
 */
package com.newrelic.agent.android;

public enum FeatureFlag {
    /**
     * Real enum has more.
     */
    CrashReporting
}
