/*
 * Queued entry for a success listener. Only for a successful task does it post a
 * ResultNotifyRunnable to its executor, and that runnable passes the result on. A failed task is
 * left to the failure entries.
 */
package tasks;

import java.util.concurrent.Executor;

final class ResultCallbackDispatcher implements CompletionDispatcher {

    @Override
    public final void dispatch(Task task) {
        if (!task.isSuccessful()) return;
        synchronized (lock) {
            if (listener == null) return;
        }
        executor.execute(
            new ResultNotifyRunnable(this, task)
        );
    }

    public ResultCallbackDispatcher(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnSuccessListener getListener(ResultCallbackDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(ResultCallbackDispatcher dispatcher) {
        return dispatcher.lock;
    }

    private final Executor executor;
    private final OnSuccessListener listener;
    private final Object lock = new Object();

}
