package tasks;

import java.util.concurrent.Executor;

/**
 * The executors that task listeners run on when the caller names none.
 */
final class TaskExecutors {

    /** Posts to the main looper. */
    static final Executor mainThread = new MainThreadExecutor();

    /**
     * Runs the listener at once on the thread that completes the task (or that adds the listener
     * to a task already complete), never on a thread blocked waiting for it.
     */
    static final Executor background = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // The runnable runs inline with no hand-off, so a slow listener delays whichever
            // thread completed the task.
            runnable.run();
        }
    };

    private TaskExecutors() {}
}
