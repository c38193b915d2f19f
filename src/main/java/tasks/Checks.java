package tasks;

/**
 * Argument and state checks for the task classes.
 */
final class Checks {

    private Checks() {
    }

    /** Throws IllegalStateException with the message when the condition is false. */
    static void checkState(boolean condition, String message) {
        // The message is built by the caller even when the check passes.
        if (!condition)
            throw new IllegalStateException(message);
    }

    /** Returns the reference, or throws NullPointerException with the message when it is null. */
    static <T> T checkNotNull(T reference, String message) {
        // The reference is returned, so the check can sit inline in an assignment.
        if (reference == null)
            throw new NullPointerException(message);
        return reference;
    }
}
