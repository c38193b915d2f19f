/*
 * Stand-in for the video-room SDK's room credentials (a9.VideoAuthDetails as the app names it; the
 * SDK is not served): the "video_auth_details" entry the app's server sends for a consult, kept as
 * given.
 */
package a9;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoAuthDetails {
    private final JSONObject mDetails;

    private VideoAuthDetails(JSONObject details) {
        mDetails = details;
    }

    /** Null when there are no details to join a room with (a null or empty object). */
    public static VideoAuthDetails fromJson(JSONObject json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return new VideoAuthDetails(new JSONObject(json.toString()));
        } catch (JSONException e) {
            return null;
        }
    }
}
