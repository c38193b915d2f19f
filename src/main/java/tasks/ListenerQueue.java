/*
 * Holds a task's pending dispatchers in arrival order. drain polls and dispatches each one, so
 * every entry runs once. The draining flag lets one thread drain at a time: a concurrent call
 * returns at once, and the active drain picks up entries enqueued meanwhile.
 */
package tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue {

    public final void enqueue(CompletionDispatcher dispatcher) {
        synchronized (lock) {
            if (pending == null) pending = new ArrayDeque();
            pending.add(dispatcher);
        }
    }

    public final void drain(Task task) {
        synchronized (lock) {
            if (pending == null || draining) return;
            draining = true;
        }
        while (true) {
            CompletionDispatcher dispatcher;
            synchronized (lock) {
                dispatcher = (CompletionDispatcher)pending.poll();
                if (dispatcher == null) {
                    draining = false;
                    return;
                }
            }
            // Called outside the lock, so a dispatcher can enqueue further entries without
            // blocking.
            dispatcher.dispatch(task);
        }
    }

    private final Object lock = new Object();
    private boolean draining;
    private Queue pending;

}
