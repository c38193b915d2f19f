/*
 * Stand-in for the background-thread factory the video-room screen uses (a8.BackgroundExecutor as
 * the app names it; not served): makes named threads that the caller starts.
 */
package a8;

public final class BackgroundExecutor {
    public static final BackgroundExecutor instance = new BackgroundExecutor();

    private BackgroundExecutor() {
    }

    public Thread newThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }
}
