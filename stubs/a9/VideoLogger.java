/*
 * Stand-in for the video-room SDK's logger interface (a9.VideoLogger as the app names it; the SDK
 * is not served): where the SDK writes its log lines.
 */
package a9;

public interface VideoLogger {
    enum Level {
        INFO,
        ERR
    }

    void log(Level logLevel, String logMessage);
}
