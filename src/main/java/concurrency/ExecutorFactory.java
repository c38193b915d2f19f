package concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the executors handed out by ExecutorProvider; its threads come from the given factory.
 */
public interface ExecutorFactory {
    /**
     * Returns a new executor whose threads come from threadFactory; callback is the caller's hint.
     */
    ExecutorService newExecutor(ThreadFactory threadFactory, ExecutorCallback callback);
}
