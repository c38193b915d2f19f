/*
 * Queued entry for a completion listener. Unlike the result and failure entries, it does not check
 * the outcome, so it posts a SuccessNotifyRunnable for every finished task, failed ones included.
 */
package tasks;

import java.util.concurrent.Executor;

final class SuccessCallbackDispatcher implements CompletionDispatcher {

    @Override
    public final void dispatch(Task task) {
        synchronized (lock) {
            if (listener == null) return;
        }
        executor.execute(
            new SuccessNotifyRunnable(this, task)
        );
    }

    public SuccessCallbackDispatcher(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnCompleteListener getListener(SuccessCallbackDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(SuccessCallbackDispatcher dispatcher) {
        return dispatcher.lock;
    }

    private final Executor executor;
    private final OnCompleteListener listener;
    private final Object lock = new Object();

}
