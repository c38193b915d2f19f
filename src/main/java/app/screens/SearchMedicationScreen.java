package app.screens;

import android.util.Pair;

import app.chat.BaseScreen;
import app.chat.FilterableFieldScreen;
import app.network.ApiClient;

import com.gardafen.members.sdk.data.Screen;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import threading.BackgroundExecutor;

/**
 * Medication search of the medical history: the typed text is searched in the health record's
 * drug list, the matches are offered below the field, and picking one opens the screen of the
 * screen's action (adding the medication) with the match as its screen data; the medical history's
 * listener goes along as that screen's delegate.
 */
public class SearchMedicationScreen extends FilterableFieldScreen {

    // Counts the searches; an answer is shown only if no newer search has started since.
    private int searchCount;

    /** The health record endpoint searched. */
    protected String getSearchEndpoint() {
        return "ehr/drug_search";
    }

    @Override
    public String getOptionText(int i) {
        return this.options.get(i).optString("name");
    }

    @Override
    public void onQueryChanged(final String query) {
        super.onQueryChanged(query);
        // Counted before any early return, so blank text also outdates every search still running.
        final int search = ++searchCount;
        // Old matches are cleared at once, so they never stay under new text; the adapter may not
        // exist yet.
        this.options.clear();
        if (this.optionAdapter != null) this.optionAdapter.notifyDataSetChanged();
        // Blank text starts no search and leaves the list empty.
        if (query.trim().isEmpty()) return;

        BackgroundExecutor.INSTANCE.newThread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the result goes back to the UI thread, where the
                // adapter is updated.
                final Pair<String, JSONObject> result = ApiClient.getInstance(activity, ApiClient.requestToken)
                        .searchEhr(activity, query, getSearchEndpoint());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMatches(search, result.second);
                    }
                });
            }
        }, getClass().getSimpleName() + "_search").start();
    }

    /** The answer carries its matches as its array value. */
    private static JSONArray findMatches(JSONObject answer) {
        // The first key holding an array wins; an answer without any array gives no matches.
        Iterator<String> keys = answer.keys();
        while (keys.hasNext()) {
            JSONArray array = answer.optJSONArray(keys.next());
            if (array != null) return array;
        }
        return new JSONArray();
    }

    private void showMatches(int search, JSONObject answer) {
        // A failed search (already reported by the client) or one overtaken by newer typing shows
        // nothing.
        if (search != searchCount || answer == null) return;
        JSONArray matches = findMatches(answer);
        this.options.clear();
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (match != null) this.options.add(match);
        }
        this.optionAdapter.notifyDataSetChanged();
    }

    @Override
    public void selectOption(int i) {
        // Taken before super.selectOption runs, so the match opened is the option at i as it was
        // when picked.
        JSONObject match = this.options.get(i);
        super.selectOption(i);
        openDetails(match);
    }

    private void openDetails(JSONObject match) {
        Screen next = resolveTargetScreen(screen.action);
        // Without a target screen, or a controller for it, the pick opens nothing.
        if (next == null) return;
        BaseScreen controller = createController(next);
        if (controller == null) return;
        controller.screen.data.put(Screen.SCREEN_DATA_KEY, match);
        // The delegate is passed on so the added medication reaches the medical history's
        // listener.
        controller.screen.delegate = screen.delegate;
        navigator.pushScreen(controller, true);
    }
}
