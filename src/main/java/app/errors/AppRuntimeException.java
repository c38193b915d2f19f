package app.errors;

/**
 * Custom exception class for app-level runtime exceptions.
 */
public class AppRuntimeException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public AppRuntimeException(String message) {
        super(message);
    }
}
