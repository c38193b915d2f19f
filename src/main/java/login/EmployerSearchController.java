package login;

import android.util.Pair;

import app.chat.FilterableFieldScreen;
import app.network.ApiClient;

import com.gardafen.members.sdk.SdkCore;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import threading.BackgroundExecutor;

/**
 * Employer search of the registration: the typed text is searched among the registrations, the
 * matches are offered below the field, and the one picked goes with the screen's request.
 */
public final class EmployerSearchController extends FilterableFieldScreen {

    // Counts the searches; an answer is shown only if no newer search has started since.
    private int searchCount;

    @Override
    public String getOptionText(int i) {
        JSONObject option = this.options.get(i);
        // The option's "text" comes first, then its "name". When an option has neither, the result
        // is an empty string.
        return option.optString("text", option.optString("name"));
    }

    @Override
    public void onQueryChanged(final String query) {
        super.onQueryChanged(query);
        // The number is taken before the thread starts, so each answer carries the number of the
        // search that asked for it.
        final int search = ++searchCount;
        // Old matches are cleared at once, so none from an earlier query stays on screen while the
        // new search runs. The adapter may not exist yet, hence the null check.
        this.options.clear();
        if (this.optionAdapter != null) this.optionAdapter.notifyDataSetChanged();
        if (query.trim().isEmpty()) {
            // Any search still running is stale now, so it no longer holds tracking off.
            SdkCore.trackingEnabled = true;
            return;
        }

        // Tracking is off while the search runs; showMatches turns it back on when the latest
        // search has ended.
        SdkCore.trackingEnabled = false;
        BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            @Override
            public void run() {
                final Pair<Boolean, JSONObject> result = ApiClient.getInstance(activity, ApiClient.requestToken)
                        .searchRegistrations(activity, query);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On the UI thread, like every read and write of searchCount. A failed
                        // search passes null, so showMatches still turns tracking back on.
                        showMatches(search, result.first ? result.second : null);
                    }
                });
            }
        }, "EmployerSearchViewController_search").start();
    }

    /** The answer carries its matches as its array value. */
    private static JSONArray findMatches(JSONObject answer) {
        // The first key holding an array wins. For example, {"registrations": [...]} gives that
        // list. An answer with no array gives an empty list.
        Iterator<String> keys = answer.keys();
        while (keys.hasNext()) {
            JSONArray array = answer.optJSONArray(keys.next());
            if (array != null) return array;
        }
        return new JSONArray();
    }

    /** answer is null when the search failed (the client has shown why). */
    private void showMatches(int search, JSONObject answer) {
        // A stale answer is dropped without touching tracking, which stays off until the newest
        // search ends.
        if (search != searchCount) return;
        SdkCore.trackingEnabled = true;
        if (answer == null) return;
        JSONArray matches = findMatches(answer);
        this.options.clear();
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (match != null) this.options.add(match);
        }
        this.optionAdapter.notifyDataSetChanged();
    }
}
