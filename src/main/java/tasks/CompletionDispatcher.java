/*
 * One queued listener entry. It is handed the finished task and decides whether to notify, and on
 * which executor.
 */
package tasks;

interface CompletionDispatcher {
    void dispatch(Task task);
}
