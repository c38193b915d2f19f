/*
 * Stand-in for the New Relic Android agent's
 * com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation (the agent is not served):
 * the real AsyncTask.execute, without the agent's tracing.
 */
package com.newrelic.agent.android.instrumentation;

import android.os.AsyncTask;

@SuppressWarnings("deprecation")
public final class AsyncTaskInstrumentation {
    private AsyncTaskInstrumentation() {
    }

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.execute(params);
    }
}
