package helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the outside activity an action names and reads the action it hands back. The action's
 * value is the activity: a class name in this app, or else an intent action; its data goes along
 * as the "action_data" extra (JSON text). The result carries the next action as JSON text in the
 * "action" extra, with the keys of a screen definition's action (type, value, method, data).
 */
public final class ActivityHelper {

    /** Request code of the started activity; the host routes results with it back here. */
    public static final int REQUEST_CODE = 123321;

    private static final String TAG = "ActivityHelper";

    private final MainActivity activity;
    private final Action action;

    public ActivityHelper(MainActivity activity, Action action) {
        this.activity = activity;
        this.action = action;
    }

    public void start() {
        String target = action.value;
        if (target == null || target.isEmpty()) {
            Log.e(TAG, "action has no activity to start");
            return;
        }
        Intent intent = new Intent();
        try {
            // A class this app can load becomes an explicit component; otherwise the value is used
            // as an intent action. Loading the class runs its static initializers.
            Class.forName(target);
            intent.setClassName(activity, target);
        } catch (ClassNotFoundException e) {
            intent.setAction(target);
        }
        if (action.data != null) {
            // The data travels as JSON text, not as an object.
            intent.putExtra("action_data", action.data.toString());
        }
        // Set before starting and cleared again if no activity can handle the intent.
        activity.launchingExternalActivity = true;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            activity.launchingExternalActivity = false;
            Log.e(TAG, "no activity for " + target);
        }
    }

    /**
     * Returns the action the activity handed back, or null when it sent none or it is not JSON.
     */
    public Action parseResult(Intent data) {
        // Cleared on every result, even when no action comes back.
        activity.launchingExternalActivity = false;
        String json = data.getStringExtra("action");
        if (json == null) {
            return null;
        }
        try {
            JSONObject src = new JSONObject(json);
            Action result = new Action();
            // Missing keys become empty strings; data is null when absent or not an object.
            result.type = src.optString("type");
            result.value = src.optString("value");
            result.method = src.optString("method");
            result.data = src.optJSONObject("data");
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "result action is not JSON: " + e.getMessage());
            return null;
        }
    }
}
