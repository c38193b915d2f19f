/*
 * Supplies the process-wide ExecutorFactory. getProvider returns a volatile static that starts as
 * a built-in default. Each executor from the default runs one worker thread fed by an unbounded
 * queue. That pool lets even its core thread exit after sixty idle seconds, and it is wrapped so
 * callers cannot reconfigure it.
 */
package concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorProvider {

    public static ExecutorFactory getProvider() {
        return currentProvider;
    }

    private static class DefaultExecutorProvider implements ExecutorFactory {

        @Override
        public ExecutorService newExecutor(ThreadFactory threadFactory, ExecutorCallback callback) {
            // One thread plus an unbounded queue runs submitted tasks one at a time, in submission
            // order.
            return newFixedThreadPool(
                    1,
                    threadFactory,
                    callback
            );
        }

        public ExecutorService newFixedThreadPool(int threadCount, ThreadFactory threadFactory, ExecutorCallback callback) {
            ThreadPoolExecutor result =
                    new ThreadPoolExecutor(
                            threadCount,
                            threadCount,
                            60L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            threadFactory
                    );
            // Core and maximum sizes are both threadCount, and the queue is unbounded, so the pool
            // never grows past threadCount. With core timeout on, an idle pool shrinks to zero
            // threads after 60 seconds and starts a thread again on the next task.
            result.allowCoreThreadTimeOut(true);
            // The wrapper exposes only ExecutorService methods, so callers cannot cast back to
            // ThreadPoolExecutor to change the pool sizes.
            return Executors.unconfigurableExecutorService(result);
        }

    }

    private static final ExecutorFactory defaultProvider = new DefaultExecutorProvider();

    /**
     * Volatile so that a read on any thread sees the latest assignment.
     */
    private static volatile ExecutorFactory currentProvider = defaultProvider;

}
