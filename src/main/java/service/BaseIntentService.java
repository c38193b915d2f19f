package service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Base of the app's intent services (the session timer services): each start intent is handed to
 * onHandleIntent, one at a time, on the service's worker thread, and the service stops itself
 * once the queue is empty. Subclasses call super.onHandleIntent first; the base itself has no
 * work of its own.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }

    /**
     * Does nothing, so a subclass's super call has no effect. Each intent arrives on the worker
     * thread, not the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
