package app.network;

import android.content.Context;
import android.util.Pair;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

import app.ui.AppUtils;
import app.ui.DebugLog;
import app.ui.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the server sent back for one request: the JSON body, whether the call succeeded and, when
 * it did not, the error. A JSON body may carry, beside any data of its own:
 * <ul>
 * <li>"screens": screen definitions, in the layout of the files under assets/Screens</li>
 * <li>"fields": fields to show on the current screen (e.g. new chat bubbles)</li>
 * <li>"actions": actions for the app to run (e.g. "chatPollingStop")</li>
 * </ul>
 * These are parsed with ScreenParser when the response is built. An entry that fails to parse is
 * logged and left out.
 */
public class ServerResponse {

    /** The body when it is a JSON object; null for a failed call or a non-object body. */
    public final JSONObject json;
    public final boolean success;
    /** Why the call failed; null when it succeeded. */
    public final ResponseError error;
    /** The endpoint the request was sent to; null when the response was not built from a request. */
    public final String url;

    /**
     * Filled only by parse, so they are empty, never null, for a failed call or a body without
     * those keys.
     */
    public final ArrayList<Screen> screens = new ArrayList<>();
    public final ArrayList<Field2> fields = new ArrayList<>();
    public final ArrayList<Action> actions = new ArrayList<>();

    /**
     * A successful response built from a body already received.
     */
    public ServerResponse(Context context, JSONObject json) {
        this.json = json;
        this.success = true;
        this.error = null;
        this.url = null;
        parse(context);
    }

    /**
     * The outcome of ApiClient.makeApiCall for the given endpoint: a ResponseError is kept as the
     * error of a failed call; a JSON object body is kept and parsed.
     */
    public ServerResponse(Context context, String url, Pair<Boolean, ?> result) {
        this.url = url;
        // A null flag counts as a failure.
        this.success = result.first != null && result.first;
        // A failed call whose result is a JSON object still keeps it here; it is just never
        // parsed.
        this.json = result.second instanceof JSONObject ? (JSONObject) result.second : null;
        if (success) {
            this.error = null;
        } else if (result.second instanceof ResponseError) {
            this.error = (ResponseError) result.second;
        } else {
            // Any other result becomes a 500 with its text; a null result gives the message
            // "null".
            this.error = new ResponseError(500, String.valueOf(result.second));
        }
        // Only successful responses are parsed.
        if (success)
            parse(context);
    }

    private void parse(Context context) {
        if (json == null)
            return;

        JSONArray screensArr = json.optJSONArray("screens");
        if (screensArr != null) {
            // Read once and used for every screen in the array.
            int version = AppUtils.getAppVersion(context);
            for (int i = 0; i < screensArr.length(); i++) {
                JSONObject screenObj = screensArr.optJSONObject(i);
                // Entries that are not objects are skipped without a log.
                if (screenObj == null)
                    continue;
                try {
                    // A screen that throws is logged and skipped; the remaining screens are still
                    // parsed.
                    screens.add(ScreenParser.parseScreen(screenObj, null, version));
                } catch (Exception ex) {
                    DebugLog.error(this, "screen " + i + " of the response could not be parsed: " + ex.getMessage());
                }
            }
        }

        try {
            // One failure is logged once for the whole fields array; the screens already parsed
            // are kept and actions are still read.
            ScreenParser.parseFields(fields, json.optJSONArray("fields"), false, null, null);
        } catch (Exception ex) {
            DebugLog.error(this, "fields of the response could not be parsed: " + ex.getMessage());
        }

        JSONArray actionsArr = json.optJSONArray("actions");
        if (actionsArr != null) {
            for (int i = 0; i < actionsArr.length(); i++) {
                JSONObject actionObj = actionsArr.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (actionObj != null)
                    actions.add(ScreenParser.parseAction(actionObj));
            }
        }
    }

    @Override
    public String toString() {
        return "ServerResponse{url=" + url + ", success=" + success + ", error=" + error + ", json=" + json + "}";
    }
}
