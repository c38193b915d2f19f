package app.screens;

import android.text.SpannableString;
import android.view.View;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

import app.messages.MessageInfo;
import app.network.ResponseError;
import app.network.ServerResponse;
import app.tablerows.MessageRoomRow;
import app.tablerows.TableRowData;

import org.json.JSONObject;

/**
 * The message center: the member's messages as message cells, one per entry of the screen's
 * list_data. An entry's "cell_data" gives the row's "title", "subtitle" (its time line) and "body"
 * (the latest message); an entry that names a "message_room_id" is a message room
 * (MessageRoomRow), any other a message thread (MessageInfo). MessageDetailScreen, the messages of
 * one thread, builds on it.
 */
public class MessageCenterScreen extends RowListScreen {

    /** Runs when the action started by performCellAction fails. */
    private Runnable cellActionError;

    /**
     * Entries without a cell_data object are skipped, as in RowListScreen.
     */
    @Override
    public void buildRows() {
        // Without list data the current rows are kept, since the clear only comes after this
        // check.
        if (rowsData == null) return;
        rows.clear();
        for (int idx = 0; idx < rowsData.length(); idx++) {
            JSONObject entry = rowsData.optJSONObject(idx);
            if (entry == null) continue;
            JSONObject cellData = entry.optJSONObject("cell_data");
            if (cellData == null) continue;

            String title = cellData.optString("title");
            // A missing subtitle or body gives empty text.
            SpannableString timeLine = new SpannableString(cellData.optString("subtitle"));
            SpannableString body = new SpannableString(cellData.optString("body"));
            // has() is true even for a JSON null, so "message_room_id": null still makes a room
            // row.
            if (entry.has("message_room_id")) {
                rows.add(new MessageRoomRow(title, timeLine, body, entry, this));
            } else {
                rows.add(new TableRowData(title, timeLine, body, new MessageInfo(entry), true, this));
            }
        }
    }

    /** Pull to refresh. */
    @Override
    public void onRefresh() {
        // Pull to refresh already shows its own indicator, so the spinner is not shown.
        onPullRefresh(false);
    }

    /**
     * Loads the list again: the request that loaded this screen is sent again. With reset, the
     * loading spinner shows until the new rows are in.
     */
    public void onPullRefresh(boolean reset) {
        super.onRefresh();
        if (reset) {
            showLoading();
        }
    }

    /**
     * The refreshed screen has been set: the pull-to-refresh indicator stops and the rows are
     * rebuilt from the screen's list data.
     */
    public void onRefreshComplete() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // The rows are rebuilt only after the indicator has stopped.
        setRowsData(getListData());
    }

    public void showLoading() {
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the action of a cell's field; onError runs if the action's request fails.
     */
    public void performCellAction(Action action, Field2 field, Runnable onError) {
        // Only one handler is held, so a second call before the first finishes replaces it.
        cellActionError = onError;
        onAction(action, field);
    }

    @Override
    public void onResponse(ServerResponse response) {
        // A success clears the handler, so a later unrelated error does not run it.
        cellActionError = null;
        super.onResponse(response);
    }

    @Override
    public void onError(ResponseError error) {
        Runnable onCellError = cellActionError;
        // Cleared before running, so the handler runs at most once even if onError is called
        // again.
        cellActionError = null;
        if (onCellError != null) {
            onCellError.run();
        }
        super.onError(error);
    }
}
