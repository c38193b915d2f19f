/*
 * Hands the whole finished task to the completion listener on the executor thread, with the
 * dispatcher's lock held. The listener must check the outcome itself.
 */
package tasks;

final class SuccessNotifyRunnable implements Runnable {

    @Override
    public final void run() {
        synchronized (SuccessCallbackDispatcher.getLock(owner)) {
            if (SuccessCallbackDispatcher.getListener(owner) == null) return;
            SuccessCallbackDispatcher.getListener(owner).onComplete(task);
        }
    }

    SuccessNotifyRunnable(SuccessCallbackDispatcher dispatcher, Task task) {
        owner = dispatcher;
        this.task = task;
    }

    final Task task;

    final SuccessCallbackDispatcher owner;
}
