package tasks;

/**
 * Thrown by getResult of a task that failed; the task's exception is the cause.
 */
public final class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        // Unchecked, so callers of getResult need no throws clause. getCause gives the task's own
        // failure.
        super(cause);
    }
}
