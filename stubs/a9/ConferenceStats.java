/*
 * Stand-in for the video-room SDK's conference statistics (a9.ConferenceStats as the app names
 * it; the SDK is not served). Only the callback type the app hands in is here: with no conference
 * joined, the stand-in has no statistics to send.
 */
package a9;

import java.util.HashMap;

public final class ConferenceStats {
    private ConferenceStats() {
    }

    /** Receives one statistics or log record to pass on to the app's server. */
    public interface Sender {
        void send(HashMap<String, Object> logData);
    }
}
