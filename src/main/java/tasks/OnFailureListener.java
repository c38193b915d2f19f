package tasks;

/**
 * Receives the exception of a task that completed unsuccessfully.
 */
public interface OnFailureListener {
    /**
     * Called only for a task that failed, never for one that succeeded.
     */
    public void onFailure(Exception exception);
}
