/*
 * Runs each task on the Android main thread by posting it to a handler bound to the main looper.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }

    public MainThreadExecutor() {}

    private final Handler handler = new Handler(Looper.getMainLooper());

}
