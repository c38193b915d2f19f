package concurrency;

/**
 * The hint a caller passes with a request for an executor (ExecutorFactory.newExecutor). The
 * default factory takes no account of it.
 */
public interface ExecutorCallback {
}
