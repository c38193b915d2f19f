/*
 * Queued entry for a failure listener. For a task that did not succeed, it posts a
 * FailureNotifyRunnable to its executor, and that runnable reads the listener and lock through the
 * static accessors. A successful task is ignored.
 */
package tasks;

import java.util.concurrent.Executor;

final class FailureCallbackDispatcher implements CompletionDispatcher {

    @Override
    public final void dispatch(Task task) {
        if (task.isSuccessful()) return;

        // The null check takes the same lock the runnable holds while notifying.
        synchronized (lock) {
            if (listener == null) return;
        }
        executor.execute(
            new FailureNotifyRunnable(this, task)
        );
    }

    public FailureCallbackDispatcher(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnFailureListener getListener(FailureCallbackDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(FailureCallbackDispatcher dispatcher) {
        return dispatcher.lock;
    }

    private final Executor executor;
    private final OnFailureListener listener;
    private final Object lock = new Object();

}
