/*
 * Runs on the dispatcher's executor and passes the task's exception to the failure listener. It
 * holds the dispatcher's lock during the call, so notifications through one dispatcher never
 * overlap.
 */
package tasks;

final class FailureNotifyRunnable implements Runnable {

    @Override
    public final void run() {
        synchronized (FailureCallbackDispatcher.getLock(owner)) {
            if (FailureCallbackDispatcher.getListener(owner) == null) return;
            FailureCallbackDispatcher.getListener(owner).onFailure(task.getException());
        }
    }

    FailureNotifyRunnable(FailureCallbackDispatcher dispatcher, Task task) {
        owner = dispatcher;
        this.task = task;
    }

    final Task task;

    final FailureCallbackDispatcher owner;
}
