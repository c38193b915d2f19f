/*
 * Delivers the task's result to the success listener on the executor thread, under the
 * dispatcher's lock. It is only posted once the dispatcher has seen the task succeed, so getResult
 * does not throw here.
 */
package tasks;

final class ResultNotifyRunnable implements Runnable {

    @Override
    public final void run() {
        synchronized (ResultCallbackDispatcher.getLock(owner)) {
            if (ResultCallbackDispatcher.getListener(owner) == null) return;
            ResultCallbackDispatcher.getListener(owner).onSuccess(task.getResult());
        }
    }

    ResultNotifyRunnable(ResultCallbackDispatcher dispatcher, Task task) {
        owner = dispatcher;
        this.task = task;
    }

    final Task task;

    final ResultCallbackDispatcher owner;
}
