/*
 * Holds one task's outcome and its listener queue. The fields completed, exception and result
 * change only under lock, and only once. Each completion method then drains the queue. Each add
 * method enqueues its listener and drains at once if the task is already done, so a listener added
 * after completion still fires. Completion listeners use TaskExecutors.mainThread; the others use
 * the executor they are given.
 */
package tasks;

import java.util.concurrent.Executor;


final class TaskImpl<ResultT> extends Task<ResultT> {

    private final void notifyIfCompleted() {
        synchronized (lock) {
            // The lock is released before draining, so listener code that calls getResult or
            // getException never runs under the task lock.
            if (!completed) return;
        }
        listeners.drain(this);
    }

    @Override
    public final Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        // Completion listeners have no executor parameter and run on TaskExecutors.mainThread.
        Executor executor = TaskExecutors.mainThread;
        listeners.enqueue(new SuccessCallbackDispatcher(executor, listener));
        notifyIfCompleted();
        return this;
    }

    @Override
    public final Task<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        listeners.enqueue(new FailureCallbackDispatcher(executor, listener));
        notifyIfCompleted();
        return this;
    }

    @Override
    public final Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        listeners.enqueue(new ResultCallbackDispatcher(executor, listener));
        notifyIfCompleted();
        return this;
    }

    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public final ResultT getResult() {
        synchronized (lock) {
            // Reading before completion fails the Checks state check.
            ensureComplete();

            Exception exception = this.exception;
            // A failed task throws RuntimeExecutionException wrapping its exception instead of
            // returning. Callers check isSuccessful first, as Tasks does.
            if (exception != null) throw new RuntimeExecutionException(exception);
            return (ResultT)result;
        }
    }

    @Override
    public final boolean isComplete() {
        synchronized (lock) {
            return completed;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            boolean isCompleted = completed;
            boolean isSuccessful = false;
            // Success means completed with no exception, so an unfinished task reports false.
            if (isCompleted && exception == null) isSuccessful = true;
            return isSuccessful;
        }
    }

    public final void setException(Exception exception) {
        synchronized (lock) {
            // Completing twice fails the state check; the try forms return false instead.
            ensureNotComplete();
            completed = true;
            this.exception = exception;
        }
        // Drained after the lock is released, so every listener queued before completion fires
        // now.
        listeners.drain(this);
    }

    public final void setResult(Object result) {
        synchronized (lock) {
            ensureNotComplete();
            completed = true;
            this.result = result;
        }
        listeners.drain(this);
    }

    public final boolean trySetException(Exception exception) {
        synchronized (lock) {
            // The first completion wins: a later call returns false and leaves the outcome
            // unchanged.
            if (completed) return false;
            completed = true;
            this.exception = exception;
        }
        listeners.drain(this);
        return true;
    }

    public final boolean trySetResult(Object result) {
        synchronized (lock) {
            if (completed) return false;
            completed = true;
            this.result = result;
        }
        listeners.drain(this);
        return true;
    }

    private final void ensureComplete() {
        Checks.checkState(completed, "Task is not yet complete");
    }

    private final void ensureNotComplete() {
        Checks.checkState(!completed, "Task is already complete");
    }

    private boolean completed;
    private Exception exception;
    private Object result;

    private final ListenerQueue listeners = new ListenerQueue();
    /**
     * Guards completed, exception and result. The listener queue has its own separate lock.
     */
    private final Object lock = new Object();

}
