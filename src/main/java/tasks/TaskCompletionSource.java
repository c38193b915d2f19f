/*
 * Producer side of a task. It owns a TaskImpl, hands it out as a Task through getTask, and
 * completes it. The set methods fail when the task is already complete, while the try forms return
 * false instead.
 */
package tasks;

public final class TaskCompletionSource {

    public final Task getTask() {
        return task;
    }

    public final void setException(Exception exception) {
        task.setException(exception);
    }

    public final void setResult(Object result) {
        task.setResult(result);
    }

    public final boolean trySetException(Exception exception) {
        return task.trySetException(exception);
    }

    public final boolean trySetResult(Object result) {
        return task.trySetResult(result);
    }

    public TaskCompletionSource() {}

    private final TaskImpl task = new TaskImpl();

}
