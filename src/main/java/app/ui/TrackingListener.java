/*
 * Receives timestamped events and errors, and can be told to flush.
 */
package app.ui;

public interface TrackingListener
{
    void flush();
    void logError(long timestamp, String error);
    void logEvent(long timestamp, String event);
}
