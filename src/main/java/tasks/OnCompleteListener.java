package tasks;

/**
 * Receives a task once it has completed, whether it succeeded or failed.
 */
public interface OnCompleteListener<ResultT> {
    /**
     * Also called for a failed task. There, getResult throws RuntimeExecutionException, so check
     * the task's outcome first.
     */
    public void onComplete(Task<ResultT> task);
}
