/*
 * Static helpers. await blocks the caller until a task finishes, then returns its result or throws
 * ExecutionException wrapping its exception. forResult and forException build tasks that are
 * already complete.
 */
package tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;


public final class Tasks {

    public static <ResultT> ResultT await(Task<ResultT> task) throws ExecutionException, InterruptedException {
        Checks.checkNotNull(task, "Task must not be null");
        // A finished task is read at once, without adding any listeners.
        if (task.isComplete()) {
            return (ResultT) getResultOrThrow(task);
        }
        LatchWaiter latchWaiter = new LatchWaiter();
        // Both outcomes count the latch down, so the wait ends whether the task succeeds or fails.
        waitForCompletion(task, latchWaiter);
        latchWaiter.await();
        return (ResultT) getResultOrThrow(task);
    }

    private static Object getResultOrThrow(Task task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        // A failure surfaces as ExecutionException, with the task's exception as its cause.
        throw new ExecutionException(task.getException());
    }

    private static void waitForCompletion(Task task, BlockingCompletionListener waiter) {
        Executor executor = TaskExecutors.background;
        task.addOnSuccessListener(executor, waiter);
        task.addOnFailureListener(executor, waiter);
    }

    public static Task  forException(Exception exception) {
        TaskImpl task = new TaskImpl();
        task.setException(exception);
        return task;
    }

    public static Task forResult(Object result) {
        TaskImpl task = new TaskImpl();
        task.setResult(result);
        return task;
    }

}
