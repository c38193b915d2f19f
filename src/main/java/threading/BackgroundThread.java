package threading;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A thread with its own Looper, on which a subclass posts its work in order through a Handler.
 * getThreadLooper does not wait: right after start() the looper may not exist yet, and it then
 * returns null, so callers create their Handler on a later call.
 */
public class BackgroundThread extends HandlerThread {

    /**
     * volatile because the new thread writes it and other threads read it.
     */
    private volatile Looper looper;

    /**
     * @param priority the thread priority, as android.os.Process takes it
     */
    public BackgroundThread(String name, int priority) {
        super(name, priority);
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on the thread itself before its loop starts, so the looper is known before any
        // posted work runs.
        looper = Looper.myLooper();
    }

    /** The thread's looper once it runs, else null. */
    public Looper getThreadLooper() {
        return looper;
    }
}
